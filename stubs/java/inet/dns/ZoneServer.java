package inet.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Zone;

/**
 * Stand-in for the provider's DNS server: answers UDP queries (NS, A, CNAME, ...) on 127.0.0.1
 * from one master-format zone file. Usage: ZoneServer [origin] [zone file] [port], by default
 * dichvu.example. stubs/dichvu.example.zone 53.
 */
public class ZoneServer implements Runnable {
    private final Zone zone;
    private final DatagramSocket socket;

    public ZoneServer(String origin, String file, int port) throws IOException {
        zone = new Zone(Name.fromString(origin), file);
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new ZoneServer(args.length > 0 ? args[0] : "dichvu.example.",
                args.length > 1 ? args[1] : "stubs/dichvu.example.zone",
                args.length > 2 ? Integer.parseInt(args[2]) : 53).run();
    }

    public void run() {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] out = answer(new Message(in.getData())).toWire(512);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("ZoneServer: " + e.getMessage());
            }
        }
    }

    /**
     * A real authoritative server would add the zone's SOA to the authority section of an NXDOMAIN
     * or empty answer and refer a delegated name to its servers; this reply has no authority
     * section and answers those names with an empty NOERROR, and it serves UDP only.
     */
    private Message answer(Message query) {
        Record q = query.getQuestion();
        Message resp = new Message(query.getHeader().getID());
        resp.getHeader().setFlag(Flags.QR);
        resp.getHeader().setFlag(Flags.AA);
        resp.addRecord(q, Section.QUESTION);
        SetResponse sr = zone.findRecords(q.getName(), q.getType());
        if (sr.isSuccessful()) {
            for (RRset set : sr.answers()) {
                for (Record r : set.rrs()) {
                    resp.addRecord(r, Section.ANSWER);
                }
            }
        } else if (sr.isCNAME()) {
            resp.addRecord(sr.getCNAME(), Section.ANSWER);
        } else if (sr.isNXDOMAIN()) {
            resp.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return resp;
    }
}
