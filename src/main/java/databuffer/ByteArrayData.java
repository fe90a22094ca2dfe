package databuffer;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayData implements Resource<byte[]> {
    private final byte[] data;

    public ByteArrayData(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        // The array itself is returned, not a copy.
        return data;
    }

    @Override
    public int getSize() {
        // The size is the array length in bytes.
        return data.length;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
