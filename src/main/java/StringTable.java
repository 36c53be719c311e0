/**
 * Holds one slot of text entries read from per-locale resource files and located by bit offsets;
 * init must run first to allocate the slot. load sets the locale, reads the shared data file into
 * midlet.rawData and midlet.bitReader, and reloads an already loaded table in the new locale.
 * loadTable reads a 16-bit entry count and 16-bit size and length field widths, then a length and
 * a size for each entry, placing entry starts after this index; e.g. 3 entries with widths 10 and
 * 8 start their data at bit 48 + 18*3 = 102. getString and appendString seek the shared reader
 * there and let the midlet decode.
 */
public final class StringTable
{
    private gs60dex midlet;
    private BitReader bits = new BitReader();

    private String[] names;
    public String locale;

    private short[] entryCounts;
    private short[][] entryLengths;
    private int[][] entryOffsets;
    private byte[][] dataBlocks;

    public final void init(gs60dex midlet)
    {
        this.midlet = midlet;

        int tableCount = 1;
        entryCounts = new short[tableCount];
        entryOffsets = new int[tableCount][];
        entryLengths = new short[tableCount][];
        dataBlocks = new byte[tableCount][];
        names = new String[tableCount];

        for (int i = 0; i < tableCount; i++)
        {
            entryCounts[i] = 0;
            entryOffsets[i] = null;
            entryLengths[i] = null;
            dataBlocks[i] = null;
        }
    }

    public final void load(String loc)
    {
        locale = loc;
        if (midlet.rawData != null) midlet.rawData = null;
        midlet.rawData = midlet.readResource("/huffman_data_" + locale + ".dat", 0);
        midlet.bitReader.setData(midlet.rawData);

        int tableCount = 1;
        for (int i = 0; i < tableCount; i++)
        {
            if (dataBlocks[i] != null) loadTable(i, names[i]);
        }
    }

    public final void loadTable(int idx, String name)
    {
        unload(idx);
        names[idx] = name;
        dataBlocks[idx] = midlet.readResource("/text_" + name + "_" + locale + ".dat", 0);
        bits.setData(dataBlocks[idx]);
        entryCounts[idx] = (short)bits.readBits(16);
        entryOffsets[idx] = new int[entryCounts[idx]];
        entryLengths[idx] = new short[entryCounts[idx]];

        int sizeBits = bits.readBits(16);
        int lenBits = bits.readBits(16);
        int pos = bits.getBitPosition() + (sizeBits + lenBits) * entryCounts[idx];

        for (int i = 0; i < entryCounts[idx]; i++)
        {
            entryOffsets[idx][i] = pos;
            entryLengths[idx][i] = (short)bits.readBits(lenBits);
            pos += bits.readBits(sizeBits);
        }
    }

    public final void unload(int idx)
    {
        entryCounts[idx] = 0;
        entryOffsets[idx] = null;
        entryLengths[idx] = null;
        dataBlocks[idx] = null;
    }

    public final String getString(int idx, int entry)
    {
        bits.setData(dataBlocks[idx]);
        bits.seekBit(entryOffsets[idx][entry]);
        String result = midlet.readString(bits, entryLengths[idx][entry]);
        return result;
    }

    public final void appendString(StringBuffer buf, int idx, int entry)
    {
        bits.setData(dataBlocks[idx]);
        bits.seekBit(entryOffsets[idx][entry]);
        midlet.readStringInto(buf, bits);
    }
}
