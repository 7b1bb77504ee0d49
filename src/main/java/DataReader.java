import java.io.InputStream;

public final class DataReader {
    public byte[] data;
    int length;
    int position = 0;

    /**
     * Reads length bytes at offset i of resource "/name.vth". A length of 0 means the length comes
     * from a prefix at that offset. If the resource is missing or the read fails, data stays null.
     */
    protected DataReader(String name, int i, int length) {
        this.length = length;
        try {
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".vth").toString());
            if (is != null) {
                is.skip((long) i);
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

    public final void skip2(int n) {
        this.position += n;
    }

    public final byte readByte() {
        byte[] bArr = this.data;
        int i = this.position;
        this.position = i + 1;
        return bArr[i];
    }

    public final int readUnsignedByte() {
        byte[] bArr = this.data;
        int i = this.position;
        this.position = i + 1;
        return bArr[i] & 255;
    }

    /**
     * Little-endian and signed: bytes 0x34, 0x12 give 0x1234.
     */
    public final short readShort() {
        byte[] bArr = this.data;
        int i = this.position;
        this.position = i + 1;
        int i2 = bArr[i] & 255;
        bArr = this.data;
        i = this.position;
        this.position = i + 1;
        return (short) ((bArr[i] & 255) << 8 | i2);
    }

    /**
     * Little-endian 32-bit: bytes 01 00 00 00 give 1.
     */
    public final int readInt() {
        byte[] bArr = this.data;
        int i = this.position;
        this.position = i + 1;
        int i2 = bArr[i] & 255;
        bArr = this.data;
        i = this.position;
        this.position = i + 1;
        int i3 = bArr[i] & 255;
        bArr = this.data;
        i = this.position;
        this.position = i + 1;
        int i4 = bArr[i] & 255;
        bArr = this.data;
        i = this.position;
        this.position = i + 1;
        return ((bArr[i] & 255) << 24) | (i4 << 16) | (i3 << 8) | i2;
    }

    public final void skip(int n) {
        skip2(n);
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
