import static org.junit.Assert.*;

import org.junit.Test;

public class DataReaderTest {
    @Test
    public void readsSizedEntryLittleEndian() {
        // t.vth: two bytes of padding, then a 24-bit length of 8 and the entry.
        DataReader r = new DataReader("t", 2, 0);
        assertEquals(8, r.length);
        assertEquals(0x1234, r.readShort());
        assertEquals(0x01020304, r.readInt());
        assertEquals(-1, r.readByte());
        assertEquals(254, r.readUnsignedByte());
    }

    @Test
    public void missingResourceLeavesDataNull() {
        assertNull(new DataReader("absent", 0, 0).data);
    }
}
