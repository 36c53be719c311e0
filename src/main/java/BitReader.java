/**
 * Reads unsigned bit fields most-significant-bit first from a byte array, keeping a byte index
 * plus a bit index inside that byte. getBitPosition and seekBit convert between that pair and one
 * absolute bit count (pos >> 3 gives the byte, pos & 7 the bit). readBits takes what it needs from
 * the current byte, then whole bytes, then the top bits of the last byte. For example, at bit 5 a
 * 6-bit read takes the 3 low bits, then the top 3 bits of the next byte, and leaves bitPos at 3.
 * setData rewinds to bit 0.
 */
public final class BitReader
{
    private byte[] data = null;
    private int bytePos;
    private int bitPos = 0;

    public BitReader()
    {
        bytePos = 0;
    }

    public final void setData(byte[] d)
    {
        data = d;
        bitPos = 0;
        bytePos = 0;
    }

    public final int getBitPosition()
    {
        return (bytePos << 3) + bitPos;
    }

    public final void seekBit(int pos)
    {
        bytePos = pos >> 3;
        bitPos = pos & 7;
    }

    public final void skipBits(int bits)
    {
        bitPos += bits;
        bytePos += bitPos >> 3;
        bitPos &= 7;
    }

    public final int readBits(int count)
    {
        int result;

        if (8 - bitPos >= count)
        {
            result = data[bytePos] >> (8 - bitPos - count) & ((1 << count) - 1);
            bitPos += count;
            if (bitPos == 8) { bytePos++; bitPos = 0; }
        }
        else
        {
            result = data[bytePos] & ((1 << (8 - bitPos)) - 1);
            int remaining = count - (8 - bitPos);

            bytePos++;
            while (remaining > 7)
            {
                result = (result << 8) + (data[bytePos] & 0xFF);
                bytePos++;
                remaining -= 8;
            }
            if (remaining > 0)
                result = (result << remaining) + (data[bytePos] >> (8 - remaining) & ((1 << remaining) - 1));
            bitPos = remaining;
        }
        return result;
    }
}
