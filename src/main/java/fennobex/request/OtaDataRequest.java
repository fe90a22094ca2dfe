package fennobex.request;

/**
 * setOTAData: one firmware chunk. The header bytes are the command type (the resend count of this
 * chunk), the 1-based chunk index, the chunk count and the number of valid bytes in data.
 */
public class OtaDataRequest implements CommandRequest {

    private int packetIndex;
    private int packetCount;
    private int dataLength;
    private int commandType;
    private byte[] data;

    public OtaDataRequest(int packetIndex, int packetCount, int dataLength, int commandType, byte[] data) {
        this.packetIndex = packetIndex;
        this.packetCount = packetCount;
        this.dataLength = dataLength;
        this.commandType = commandType;
        this.data = data;
    }

    public int getCommandType() {
        return commandType;
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    public int getPacketCount() {
        return packetCount;
    }

    public int getDataLength() {
        return dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public void setPacketIndex(int packetIndex) {
        this.packetIndex = packetIndex;
    }

    public void setPacketCount(int packetCount) {
        this.packetCount = packetCount;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
