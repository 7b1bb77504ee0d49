import java.io.InputStream;

public final class DataReader {
    public byte[] data;
    int length;
    int position = 0;

    /**
     * Reads length bytes at the given offset of resource "/name.vth". A length of 0 means the length
     * comes from a prefix at that offset. If the resource is missing or the read fails, data stays null.
     */
    protected DataReader(String name, int offset, int length) {
        this.length = length;
        try {
            InputStream is = getClass().getResourceAsStream("/" + name + ".vth");
            if (is != null) {
                is.skip(offset);
                if (length == 0) {
                    // 24-bit little-endian length prefix
                    this.length = (is.read() & 255) | ((is.read() & 255) << 8) | ((is.read() & 255) << 16);
                }
                this.data = new byte[this.length];
                for (int j = 0; j < this.length; j++) {
                    // read() returns -1 at end of stream, so a short file fills the rest with 0xFF
                    // bytes.
                    this.data[j] = (byte) is.read();
                }
                is.close();
            }
        } catch (Exception e) {
        }
    }

    public final void advance(int n) {
        this.position += n;
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final int readUnsignedByte() {
        return this.data[this.position++] & 255;
    }

    /**
     * Little-endian and signed: bytes 0x34, 0x12 give 0x1234.
     */
    public final short readShort() {
        int low = this.data[this.position++] & 255;
        return (short) ((this.data[this.position++] & 255) << 8 | low);
    }

    /**
     * Little-endian 32-bit: bytes 01 00 00 00 give 1.
     */
    public final int readInt() {
        int b0 = this.data[this.position++] & 255;
        int b1 = this.data[this.position++] & 255;
        int b2 = this.data[this.position++] & 255;
        return ((this.data[this.position++] & 255) << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public final void skip(int n) {
        advance(n);
    }

    public final void seek(int n) {
        this.position = n;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getLength() {
        return this.length;
    }

    public final int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    /**
     * A colour is stored as a little-endian 32-bit 0xAARRGGBB word.
     */
    public final int readColor() {
        return readInt();
    }

    public final int readCount() {
        return readInt();
    }

    public final int readValue() {
        return readInt();
    }

    /**
     * Reads a string in the packed-text coding that GameBase.readString decodes.
     */
    public final String readString() {
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(this.data, this.position, this.length - this.position);
        String s = null;
        try {
            s = GameBase.readString(in);
        } catch (java.io.IOException e) {
        }
        this.position = this.length - in.available();
        return s;
    }
}
