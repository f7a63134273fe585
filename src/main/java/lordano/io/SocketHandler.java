package lordano.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;

class SocketHandler extends Thread {
    private static Category log = Category.getInstance(SocketHandler.class.getName());
    //  largest message size accepted from a header: far above any measurement file or command string,
    //  low enough that the buffer allocated for it cannot exhaust memory
    private static final int MAX_MESSAGE_SIZE = 64*1024*1024;

    private DataSourceServer    server;
    private Socket socket;
    private String      clientName = null;
    private String command = null;
    private boolean active = true;
    private boolean readRequested = false;
    private boolean reading, sending;
    private long timeout;

    SocketHandler(Socket socket) {
        server=DataSourceServer.instance();
        this.socket = socket;
        log.info("Started socket handler");
        reading = true;
        timeout = 5000;
    }
    /**
     * Method searches for an occurrence of the header tag inside a byte array and returns
     * the index of first occurrence, or -1 if non-exist..
     * @param ba byte array
     * @return  index of first occurrence of the header tag or -1.
     */
    private int indexOfHeader(byte[] ba, int size){
        //  output parameters
        int result=-1;
        //  local variables
        int     i;
        // algorithm
        byte tag[]=RemoteCommandDefinition.HEADER_TAG;
        if (size>=tag.length){
            for (i = 0; i < size; i++) {
                if (ba[i]==tag[0]){
                    result=i;
                    break;
                }
            }
            if     ((size-result)>=tag.length){
                for     (i=1; i<tag.length; i++){
                    if  (ba[result+i]!=tag[i]){
                        result=-1;
                        break;
                    }
                }
            }else{
                result=-1;
            }
        }
        return  result;
    }
    /**
     * Method searches for a message size inside a byte array and returns
     * the value of the message size or -1 if non-exist.
     * Message should start from bytes[start]
     * @param bytes byte array
     * @param start start index
     * @return message size or -1
     * @throws lordano.utils.LordaNoException in case of faulty formatted message
     */
    private int parseMessageSize(byte[] bytes, int start, int end) throws LordaNoException {
        //  output parameters
        int     result=-1;
        //  local variables
        int     i;
        //  algorithm
        String  message;
        byte    mbytes[];
        int     lf=-1;
        for (i = start; i < end; i++) {
            if (bytes[i]==(byte)'\n'){
                lf=i;
                break;
            }
        }
        if (lf!=-1){
            mbytes=new byte[lf-start];
            System.arraycopy(bytes, start, mbytes,0, mbytes.length);
            message=new String(mbytes);
            if (UtilsLeo.isIntegerString(message)){
                result=Integer.parseInt(message);
            }else{
                String  error="Invalid message size section: "+message+" is not a valid number";
                log.error(error);
                throw new LordaNoException("SocketHandler:", "Invalid message size section", message+" is not a valid number");
            }
        }
        return  result;
    }
    private boolean isPing(byte[] bytes) {
        String  message=new String(bytes);
        return  message.indexOf("ping")!=-1;
    }
    private boolean isBye(byte[] bytes) {
        String  message=new String(bytes);
        log.info("Checking if this is bye: "+message);
        return  message.indexOf("bye")!=-1;
    }
    private boolean isReadCommand(byte[] bytes) {
        String  message=new String(bytes);
        return  message.indexOf("$read")>=0;
    }
    /**
     * Method parses a command string in the following format:
     * <p>$Command$someCommand\n
     * @param bytes
     * @param start
     * @return  index for the first byte in the data array after the command section or
     * start if non-exist
     */
    private int parseCommand(byte bytes[], int start){
        //  output parameters
        int result=start;
        //  local variables
        int i;
        command=null;
        //  algorithm
        if (bytes.length>start){
            for (i=start+1; i<bytes.length; i++){
                if (bytes[i]==(byte)'\n'){
                    result=i;
                    break;
                }
            }
            if (result>start){
                byte commandBytes[]=new byte[result-start-1];
                System.arraycopy(bytes, start+1, commandBytes, 0, commandBytes.length);
                String commandString=new String(commandBytes);
                    //  looking for a "$Command$" tag
                int indexOf=commandString.indexOf("$Command$");
                if (indexOf!=-1){
                    command=commandString.substring(indexOf+"$Command$".length());
                }
            }
        }
        if (StringUtils.isBlank(command)){
            result=start;
        }
        return  result;
    }

    /**
     * Method parses a client name string in the following format:
     * <p>$Name$someID;<byte stream>
     * @param bytes
     * @return  index for the first byte in the data array after the name section or -1 if non-exist
     */
    private int parseName(byte bytes[], int size){
        //  output parameters
        int result=-1;
        //  local variables
        int i;
        clientName=null;
        //  algorithm
        if (size>0){
            for (i=0; i<size; i++){
                if (bytes[i]==(byte)'\n'){
                    result=i;
                    break;
                }
            }
            if (result!=-1){
                byte nameBytes[]=new byte[result+1];
                System.arraycopy(bytes, 0, nameBytes, 0, nameBytes.length);
                String clientString=new String(nameBytes);
                //  looking for a "$Name$" tag
                int indexOf=clientString.indexOf("$Name$");
                if (indexOf!=-1){
                    indexOf+="$Name$".length();
                    int end=clientString.indexOf(';',indexOf);
                    if (end!=-1){
                        clientName=clientString.substring(indexOf,end);
                    }
                }
            }
            if (StringUtils.isBlank(clientName)){ //  client name string wasn't detected
                clientName="DataServer:"+String.valueOf((new Date()).getTime());
                // setting result to -1 means that there are no bytes in the data stream as a client name
                result=-1;
            }
        }
        return  result;
    }


    private void sendResults(PrintStream output) throws IOException, InterruptedException {
        String results;
        byte rs[];
        byte ts[];
        String termSequence;
        while (sending) {
            while (!server.hasResults()) {
                Thread.sleep(500);
            }
            results=server.getResults();
            rs=results.getBytes();
            termSequence="$"+String.valueOf(rs.length)+"$"+"eof";
            ts=termSequence.getBytes();
            output.write(rs);
            output.write(ts);
            output.flush();
            if (output.checkError()) {
                server.addResults(results);
                throw new IOException("Results subscriber is not reachable");
            }
            log.info("Results are send");
            log.info(results+termSequence);
        }
    }

    /**
     * Double buffered data read: bytes are read in a portions and then returned to the buffer bytes array
     * @param input Stream from where the data is read
     * @param dataBuffer buffer for the bytes to be read
     * @return number of read bytes
     * @throws IOException
     */
    public int  readData(InputStream input, byte[] dataBuffer, int start, PrintStream output) throws IOException {
        //  output parameters
        int result=0;
        //  local variables
        int buff_size,l, i, wait_count;
        buff_size =dataBuffer.length;
        byte    buff[]=dataBuffer ;
        long  startTime;
        //  algorithm
        startTime=System.currentTimeMillis();
        result=input.read(buff, start, buff_size-start);
        if (result!=-1){
            result+=start;
        }else{
            result=start;
        }
        if  (result!=buff_size){
            startTime=System.currentTimeMillis();
            wait_count=0;
            while (result!= buff_size ){
                l=input.read(buff, result, buff_size-result);
                if  (l>0){
                    result+=l;
                }else{
                    if  (System.currentTimeMillis()-startTime>timeout){
                        //  waiting is timed out
                        break;
                    }
                }
            }
        }
        if  (result==buff_size){
            log.info("Transmitted data read: size= "+buff_size+" bytes");
            i=0;
            //  parsing data source parameters
            i=parseName(buff, dataBuffer.length);
            i=parseCommand(dataBuffer, i);
            TransmissionData transmissionData;
            if  (i>0){
                l=buff.length-(i+1);
                byte    data[]=new byte[l];
                System.arraycopy(buff, i+1, data,0,l);
                //  creating a struct for the transmitted data and adding it to the queue
                transmissionData=new TransmissionData();
                transmissionData.setData(data);
                transmissionData.setName(clientName);
                if  (StringUtils.isNotBlank(command)) {
	                transmissionData.setCommand(command);
                }
                server.dataQueue.add(transmissionData);
                log.info("Data is added: size= "+data.length+" bytes");
            }else{
                //  no name in the transmitted data sting, we still creating a struct for the
                    //  transmitted data and adding it to the queue
                transmissionData=new TransmissionData();
                transmissionData.setData(buff);
                transmissionData.setName(clientName);
                server.dataQueue.add(transmissionData);
                log.info("Data is added: size= "+buff.length+" bytes; Name= "+clientName);
            }
            // Informing data loader about new data arrival
            server.firePropertyChange("DATA_RECEIVED", false, true);
            
        }
        return  result;
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            log.error("Problems closing the socket", e);
        }
    }

    private void    closeConnection(PrintStream output,                                    InputStream input){
        try {
            output.flush();
            Thread.sleep(2000);
            input.close();
            output.close();
            socket.close();
        }catch (Exception ex){
            if  (readRequested){
                sending=false;
            }else{
                reading=false;
            }
            return;
        }finally{
            if  (readRequested){
                sending=false;
            }else{
                reading=false;
            }
        }

    }

    public void run() {
        PrintStream  output=null;
        BufferedInputStream input=null;;
        byte[]    buff=null;
        int     buff_size=0, l, length,len=0,i, failuresN, failuresN1;
        try {
            input = new BufferedInputStream(socket.getInputStream());
            output = new PrintStream(socket.getOutputStream());
            log.info("Connected to: " + InetAddress.getLocalHost().getHostName()+":"+socket.getLocalPort()+"From "+
                                        socket.getInetAddress().getHostName()+":"+socket.getPort());
        } catch (IOException ex) {
            log.error("Problems getting a data stream from the socket", ex);
            closeSocket();
            return;
        }catch (Exception ex) {
            log.error("Problems getting a data stream from the socket", ex);
            closeSocket();
            return;
        }
        //  Reading data, sending results, sending command requests
        buff_size =4096;
        buff=new byte[buff_size];
        l=0;    i=0;
        failuresN=0; failuresN1=0;
        while (reading) {
            len=0;
            try{
                if ((len=input.read(buff))>0){
                    //  looking for the header tag
                    length=indexOfHeader(buff, len);
                    if (length>=0){
                        i=length+RemoteCommandDefinition.HEADER_TAG.length;
                        //  reading a message size from the first line in the message and creating a buffer
                        //  to hold the message
                        length=parseMessageSize(buff, i, len);  //  from the position after the header tag, until the
                                                                //  end of read data
                        if      (length>0 && length<=MAX_MESSAGE_SIZE){
                            //  removing message size section from the buffer
                            l=0;
                            for (int j = i; j < len; j++) {
                                if (buff[j]==(byte)'\n'){
                                    l=j+1;    //  message data start at the next position after new line
                                    break;
                                }
                            }
                            byte[] message=new byte[length];
                            //  getting the message
                            int copied=Math.min(len-l, length);
                            if (l<len){
                                System.arraycopy(buff, l, message, 0, copied);
                            }
                            int result=readData(input, message, copied, output);
                            //  sending information about amount of received data:
                            String  infoString="Received$"+result+"$ bytes Send$"+length+"$";
                            try{
                                output.println(infoString);
                                output.flush();
                                log.info("sending info: Read $"+result+"$ bytes");
                                if  (result!=length){
                                    server.addResults(ResultsMessageCreator.createErrorDataString(
                                                clientName,RemoteCommandDefinition.IO_READING_DATA_ERROR,infoString));
                                }
                            } catch(Exception ex){
                                log.error("Problem writing to output stream", ex);
                                active=true;
                                server.addResults(ResultsMessageCreator.createErrorDataString(
                                        clientName,RemoteCommandDefinition.IO_RESPONSE_ERROR,ex.getMessage()));
                            } finally {
                                buff=new byte[buff_size];
                            }
                            failuresN=0;
                        }else{
                            String  message="Incorrect message format: no message size up to "+MAX_MESSAGE_SIZE+" bytes is found in the header";
                            log.error(message);
                            active=true;
                            server.addResults(ResultsMessageCreator.createErrorDataString(
                                        clientName,RemoteCommandDefinition.TRANSMISSION_FORMAT_ERROR,message));
                        }
                    }else{
                        if  (isReadCommand(buff)){
                            readRequested=true;
                            break;
                        }
                        if (isPing(buff)) {
                            output.println("$alive");
                            output.flush();
                            buff=new byte[buff_size];
                        }else if (isBye(buff)){
                            log.info("Bye command is detected");
                            output.println("Closing Connection");
                            closeConnection(output, input);
                        }
                        failuresN=0;
                    }
                }else if (len==-1){
                    //  the client closed the connection
                    closeConnection(output, input);
                }else{
                    //  do nothing
                    Thread.sleep(200);
                }
            }catch (SocketException ex) {
                log.error("Problem reading data", ex);
                active=true;
                server.addResults(ResultsMessageCreator.createErrorDataString(
                                        clientName,RemoteCommandDefinition.IO_READING_DATA_ERROR, ex.getMessage()));
                closeConnection(output, input);
                log.info("Trying to restart servers");
                server.instance().restartReaderServer();
	            continue;
            }catch (IOException ex){
                log.error("Problem reading data", ex);
                active=true;
                server.addResults(ResultsMessageCreator.createErrorDataString(
                                        clientName,RemoteCommandDefinition.IO_READING_DATA_ERROR, ex.getMessage()));
                buff=new byte[buff_size];
                failuresN++;
                if  (failuresN>3){
                    closeConnection(output, input);
                    log.info("Trying to restart read server");
                    server.instance().restartReaderServer();
                }
	            continue;
            }catch (Exception ex) {
                log.error("Problem reading data", ex);
                active=true;
                server.addResults(ResultsMessageCreator.createErrorDataString(
                                        clientName,RemoteCommandDefinition.IO_READING_DATA_ERROR, ex.getMessage()));
                buff=new byte[buff_size];
                failuresN++;
                if  (failuresN>5){
                    closeConnection(output, input);
                    log.info("Trying to restart servers");
                    server.instance().restartReaderServer();
                }
	            continue;
            }
            if      (!active || !reading){
                break;
            }
        }
        while (readRequested && active){
            sending=true;
            try {
                if ((buff != null) && (len > 0)) {
                    output.write(buff, 0, len);
                    output.flush();
                    log.info("sending echo response to read socket");
                    buff = null;
                }
                sendResults(output);
                failuresN1 = 0;
            } catch (IOException ex) {
                log.error("Problem with the result sender socket", ex);
                failuresN1++;
                if  (failuresN1>3){
                    active=false;
                    log.warn("Closing result server connections and trying to restrt the server ");
                    closeConnection(output, input);
                    server.instance().restartResultsServer();
                }
            } catch (Exception ex) {
                log.error("Problem with the result sender socket", ex);
                failuresN1++;
                if  (failuresN1>3){
                    active=false;
                    log.warn("Closing result server connections and trying to restrt the server ");
                    closeConnection(output, input);
                    server.instance().restartResultsServer();
                }
            }
        }
    }

}
