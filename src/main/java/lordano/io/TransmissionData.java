/*
 * Carries one received message, its payload bytes, sender name and optional command, from the
 * socket reader to the data queue.
 */
package lordano.io;

public class TransmissionData {
    private byte[]  data;
    private String  name;
    private String  command;

    public byte[] getData() {
        return data;
    }

    /**
     * Stores its own copy of the array, so later changes to the caller's array do not reach it; a
     * null array throws.
     */
    public void setData(byte[] data) {
        this.data=new byte[data.length];
        System.arraycopy(data,0,this.data,0,data.length);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

}
