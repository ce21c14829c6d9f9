/*
 * Runs an echo round trip in one process: a BasicServer on the loopback address answers each
 * request string with the same string prefixed by "echo: ", and a BasicClient sends each
 * command-line argument and prints the reply. Both messages travel as Text, which writes its
 * single string through marshal.
 */
import com.cydatro.hmi.BasicClient;
import com.cydatro.hmi.BasicServer;
import com.cydatro.hmi.DataBuffer;
import com.cydatro.hmi.DefaultSocketChannelFactory;
import com.cydatro.hmi.IConnection;
import com.cydatro.hmi.IDataBuffer;
import com.cydatro.hmi.IMessageProtocolVersion;
import com.cydatro.hmi.IProtocolByteMarshallable;
import com.cydatro.hmi.IRequestHandler;

/**
 * Starts a server that echoes each request, sends each argument to it and prints each reply.
 * Run after the build: java -cp target/classes examples/EchoExample.java hello world
 */
public class EchoExample {

    /** A message holding one string. */
    static final class Text implements IProtocolByteMarshallable {
        private final String text;
        /**
         * Holds whatever setDefaultMessageProtocolVersion was given and hands it back from
         * getMessageProtocolVersion; it stays null until that is called.
         */
        private IMessageProtocolVersion version;

        Text(final String text) {
            this.text = text;
        }

        public void marshal(final DataBuffer buffer) {
            // The string is the whole payload, so one getString reads it back, as both the handler
            // and the print loop do.
            buffer.putString(text);
        }

        public void unmarshal(final IDataBuffer buffer) {
        }

        public IMessageProtocolVersion getMessageProtocolVersion() {
            return version;
        }

        public void setDefaultMessageProtocolVersion(final IMessageProtocolVersion version) {
            this.version = version;
        }
    }

    public static void main(final String[] args) throws Exception {
        // Port 0 lets the system pick a free port; getPort below reads the port actually bound.
        final BasicServer server = new BasicServer("127.0.0.1", 0, "echo", new DefaultSocketChannelFactory());
        server.setRequestHandler(new IRequestHandler() {
            public void handleRequest(final long sequence, final boolean ack, final IDataBuffer request,
                    final IConnection connection, final IMessageProtocolVersion version, final long time) {
                try {
                    // The reply carries the request's sequence number; for the argument hello the
                    // client prints echo: hello.
                    connection.reply(new Text("echo: " + request.getString()), sequence, -1);
                } catch (final Exception e) {
                    // An exception here is only printed on the server side and never reaches the
                    // client.
                    e.printStackTrace();
                }
            }

            public void notifySocketIsEmpty(final IConnection connection) {
            }
        });
        // The server starts accepting before the client below connects to it.
        server.accept();

        final BasicClient client = new BasicClient("127.0.0.1", server.getPort(), null, new DefaultSocketChannelFactory());
        client.connect();
        client.finishConnect(5000);
        for (final String arg : args) {
            System.out.println(client.sendReceive(new Text(arg), 5000).getString());
        }
        client.closeNow();
        server.close();
    }
}
