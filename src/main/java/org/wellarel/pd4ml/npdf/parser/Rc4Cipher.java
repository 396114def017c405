/*
 * Runs RC4: scheduleKey builds the 256-byte permutation from the key and resets both indices, then
 * each crypt call continues the keystream where the previous call stopped, so scheduleKey must
 * come first and calling it again restarts the stream.
 */
package org.wellarel.pd4ml.npdf.parser;

/**
 * The RC4 algorithm implementation.<br>
 * RC4 is symmetric, so it can only be used in one direction at a time;
 * either encrypting or decrypting
 */
public class Rc4Cipher extends CryptFilter {

    private int stateIndex;
    private int keyIndex;
    private byte[] state;
    private byte[] key;
    /**
     * Only the first keyLength bytes of key feed the schedule, e.g. 5 bytes of a 16-byte digest.
     */
    private int keyLength;

    public Rc4Cipher(byte[] key, int length) {
        this.key = key;
        this.keyLength = length;
    }

    public Rc4Cipher(byte[] key) {
        this.key = key;
        this.keyLength = this.key.length;
    }

    public CryptFilter scheduleKey() {
        int ki = 0;
        int j = 0;
        stateIndex = 0;
        keyIndex = 0;
        state = new byte[256];
        for(int i = 0; i < 256; i++)
            state[i] = (byte)i;
        for(int i = 0; i < 256; i++) {
            // Java bytes are signed, but masking the sum with 0xff still gives the index modulo
            // 256.
            j = (key[ki] + state[i] + j) & 0xff;
            byte t = state[i];
            state[i] = state[j];
            state[j] = t;
            ki = (ki + 1) % keyLength;
        }
        return this;
    }

    public byte[] cryptWithFlag(byte[] buf, boolean final_pass) {
        return crypt(buf);
    }

    public byte[] crypt(byte[] buf) {
        return cryptLength(buf, buf.length);
    }

    public byte[] cryptLength(byte[] buf, int len) {
        int si = stateIndex;
        int ki = keyIndex;
        // The output has the full buffer length but only the first len bytes are filled; a 32-byte
        // buffer with len 16 leaves the last 16 bytes zero.
        byte[] out = new byte[buf.length];
        for(int k = 0; k < len; k++) {
            si = (si + 1) & 0xff;
            ki = (state[si] + ki) & 0xff;
            byte t = state[ki];
            state[ki] = state[si];
            state[si] = t;
            t = state[(state[si] + state[ki]) & 0xff];
            out[k] = (byte)(buf[k] ^ t);
        }
        stateIndex = si;
        keyIndex = ki;
        return out;
    }
}
