/**
* AdlerChecksum implements an integrity check method according to the Adler-32
* standard.
*/
public final class AdlerChecksum {
  /** Modulus and maximum block length for Adler-32 calculation */
  private static final int BASE  = 65521;
  /**
   * 5552 is the longest run of bytes whose sums, starting below BASE, stay within 32 bits before
   * the modulo. Reducing once per block keeps s1 and s2 below BASE.
   */
  private static final int NMAX  = 5552;

  /**
  * Update the checksum with the given range of bytes.
  * @param adler The current checksum. 
  * @param buf The array containing the data. 
  * @param off The offset of the data. 
  * @param len The length of the data. 
  * @return the new checksum value. For successive calls simply repass the
  * value returned from this method.
  */
  public long update(long adler, byte[] buf, int off, int len)
  {
    // A null buffer returns 1, the initial Adler-32 value, and discards the adler argument.
    if (buf == null)
        return 1;

        // s1 is the low 16 bits of the checksum and s2 the high 16 bits.
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        int k;

        while (len > 0) {
                k = len < NMAX ? len : NMAX;
                len -= k;
                // The loop is unrolled to 16 bytes per pass; the remaining 0–15 bytes are handled
                // below.
                while (k >= 16) {
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        s1 += buf[off++] & 0xff; s2 += s1;
                        k -= 16;
                }
                if (k != 0) {
                        do {
                                s1 += buf[off++] & 0xff; s2 += s1;
                        } while (--k != 0);
                }
                s1 %= BASE;
                s2 %= BASE;
        }

        // For "a" (97) starting from 1: s1=98 and s2=98, so the result is 0x00620062.
        return (s2 << 16) | s1;

  }

}
