package lordano.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lordano.utils.Handler;

/**
 * The data server on a free port of 127.0.0.1: measurements with a name and a
 * command, ping, and the results subscriber on port + 1.
 */
public class DataServerTest {

    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        Handler.instance().setHeadlessMode(true);
        port = freePortPair();
        // what Configure > Configure DataServer > Start does with the port of its text field
        assertTrue(DataSourceServer.instance().startServer(port));
    }

    @AfterClass
    public static void stopServer() {
        DataSourceServer.instance().kill();
    }

    /** a port p with p + 1 also free */
    private static int freePortPair() throws IOException {
        for (int i = 0; i < 20; i++) {
            ServerSocket first = new ServerSocket(0);
            int p = first.getLocalPort();
            first.close();
            try {
                new ServerSocket(p + 1).close();
                return p;
            } catch (IOException e) {
                // taken, try another
            }
        }
        throw new IOException("no free pair of ports");
    }

    private static void send(Socket socket, String payload) throws IOException {
        byte[] bytes = payload.getBytes("UTF-8");
        OutputStream out = socket.getOutputStream();
        out.write(("@TFC@" + bytes.length + "\n").getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    private static TransmissionData nextData() throws InterruptedException {
        for (int i = 0; i < 50 && !DataSourceServer.instance().hasData(); i++) {
            Thread.sleep(100);
        }
        return (TransmissionData) DataSourceServer.instance().getData();
    }

    @Test(timeout = 30000)
    public void measurementWithCommandAndMalformedCommandError() throws Exception {
        Socket subscriber = new Socket("127.0.0.1", port + 1);
        subscriber.setSoTimeout(20000);
        subscriber.getOutputStream().write("$read".getBytes("UTF-8"));
        subscriber.getOutputStream().flush();
        Socket client = new Socket("127.0.0.1", port);
        client.setSoTimeout(20000);
        BufferedReader answers = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));

        String file = "Wavelength,Reflectance\n400,35.2\n500,33.1\n600,32.0\n";
        // a Calculation block without its closing ';'
        String command = "$Calculation$isCalculated=true";
        String payload = "$Name$wafer7;\n$Command$" + command + "\n" + file;
        send(client, payload);
        int size = payload.getBytes("UTF-8").length;
        assertEquals("Received$" + size + "$ bytes Send$" + size + "$", answers.readLine());
        TransmissionData data = nextData();
        assertEquals("wafer7", data.getName());
        assertEquals(command, data.getCommand());
        assertEquals(file, new String(data.getData(), "UTF-8"));

        // the next message on the same connection has neither name nor command
        send(client, file);
        answers.readLine();
        TransmissionData plain = nextData();
        assertTrue(plain.getName().startsWith("DataServer:"));
        assertNull(plain.getCommand());
        assertEquals(file, new String(plain.getData(), "UTF-8"));

        // the command is run as ServerDataHandler runs it; the subscriber gets the error
        assertFalse(new RemoteCommandParser(null, data.getName()).parseCommandString(data.getCommand()));
        String results = readUntilEof(subscriber.getInputStream());
        assertTrue(results, results.indexOf("$Results$$Name$wafer7;") >= 0);
        assertTrue(results, results.indexOf("$Error$Code=" + RemoteCommandDefinition.TRANSMISSION_FORMAT_ERROR) >= 0);
        client.close();
        subscriber.close();
    }

    @Test(timeout = 30000)
    public void pingAnswersAliveAfterAnOversizeHeader() throws Exception {
        Socket client = new Socket("127.0.0.1", port);
        client.setSoTimeout(20000);
        // a size over the limit is refused without taking the memory, and the connection reads on
        client.getOutputStream().write("@TFC@2000000000\n".getBytes("UTF-8"));
        client.getOutputStream().flush();
        Thread.sleep(300);
        client.getOutputStream().write("ping\n".getBytes("UTF-8"));
        client.getOutputStream().flush();
        BufferedReader answers = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        assertEquals("$alive", answers.readLine());
        // the refusal is queued for the results subscriber; taking it here keeps the queue clean for the other cases
        String error = DataSourceServer.instance().getResults();
        assertTrue(error, error.indexOf("$Error$Code=" + RemoteCommandDefinition.TRANSMISSION_FORMAT_ERROR) >= 0);
        client.close();
    }

    private static String readUntilEof(InputStream in) throws IOException {
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            text.append((char) c);
            if (text.length() > 3 && text.toString().endsWith("eof")
                && text.indexOf("$Results$") >= 0) {
                break;
            }
        }
        return text.toString();
    }
}
