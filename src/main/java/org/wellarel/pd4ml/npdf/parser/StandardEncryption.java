/*
 * Derives the file key for the PDF standard security handler and builds per-object crypt filters
 * from it. One constructor reads V, Length, O, U, P and R from an existing encryption dictionary,
 * and the other writes those entries from a chosen algorithm, key length and permissions. Both
 * first try the password as the user password through computeKey; if that returns null, they treat
 * it as the owner password, recover a user password with recoverUserPassword and try again.
 * computeKey also leaves the O and U values in ownerEntry and userEntry, and all hashing goes
 * through the shared md5 field.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.wellarel.pd4ml.npdf.parser.obj.PdfBoolean;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

public class StandardEncryption {
    private int version;

    private int keyLength;

    private byte[] ownerHash;

    private byte[] userHash;

    private int permissions;

    private int revision;

    private boolean encryptMetadata;

    /**
     * Non-null once a constructor returns, because both throw PasswordException when no key was
     * derived.
     */
    private byte[] encryptionKey;

    private static final PdfName identityName = new PdfName("Identity");

    private PdfDictionary cryptFilterDictionary;

    /**
     * The names default to Identity; the reading constructor replaces them with StmF, StrF and EFF
     * only when V is 4.
     */
    private PdfName streamFilterName = identityName;

    private PdfName stringFilterName = identityName;

    private PdfName embeddedFileFilterName = identityName;

    /**
     * computeKey overwrites both arrays with the O and U values it computed or was given.
     */
    byte[] ownerEntry = new byte[32];

    byte[] userEntry = new byte[32];

    public static final byte[] passwordPadding = { 40, -65, 78, 94, 78, 117, -118, 65, 100, 0, 78, 86, -1, -6, 1, 8, 46, 46, 0, -74, -48, 104, 62, -128, 47, 12, -87, -2, 100, 83, 105, 122 };

    /**
     * computeKey resets this digest before use and replaces it with a new instance for the
     * revision 3 U value, so no partial hashing state survives between methods.
     */
    private MessageDigest md5;

    /**
     * Every caller passes offset 0, so this hashes the first len bytes, e.g. the first 5 bytes of
     * a 16-byte digest when len is 5.
     */
    public byte[] digestRange(byte[] buffer, int offset, int len) {
        byte[] tmp = new byte[len - offset];
        System.arraycopy(buffer, offset, tmp, 0, len);
        return md5.digest(tmp);
    }

    /**
     * crypt 1 gives revision 2 and V 1, while crypt 2 or 4 gives revision 3 and V 2; a key length
     * of zero or less becomes 40, and the result must be at least 40 and a multiple of 8, so 128
     * passes and 44 fails.
     */
    public StandardEncryption(PdfDictionary encryption, byte[] ID, String password, int P, int crypt, int key) throws EncryptionException, PasswordException {
        boolean aes = (crypt == 4);
        if (crypt != 1 && crypt != 2 && !aes)
            throw new EncryptionException("unsupported encryption algorithm");
        if (key <= 0)
            key = 40;
        if (key < 40 || key % 8 != 0)
            throw new EncryptionException("invalid key length");
        // P is ORed with a fixed mask chosen by crypt, and then its two lowest bits are cleared.
        this.permissions = P | (crypt > 1 ? -3904 : -64);
        this.permissions &= -4;
        this.revision = crypt > 1 ? 3 : 2;
        int v = crypt > 1 ? 2 : 1;
        try {
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {}
        if (crypt > 1)
            encryption.put("Length", new PdfNumber(key));
        encryption.put("P", new PdfNumber(this.permissions));
        encryption.put("R", new PdfNumber(this.revision));
        encryption.put("V", new PdfNumber(v));
        encryption.put("Filter", new PdfName("Standard"));
        if (crypt == 4)
            encryption.put("EncryptMetadata", PdfBoolean.TRUE);
        byte[] passwordArr = null;
        if (password != null)
            passwordArr = password.getBytes();
        // ownerHash and userHash are unset here, so computeKey generates O itself and makes no U
        // comparison.
        this.encryptionKey = computeKey(ID, passwordArr, this.ownerHash, this.userHash, this.permissions, this.revision, key, this.encryptMetadata);
        if (this.encryptionKey == null && password != null) {
            byte[] uPass = recoverUserPassword(passwordArr, this.ownerHash, this.revision, key);
            this.encryptionKey = computeKey(ID, uPass, this.ownerHash, this.userHash, this.permissions, this.revision, key, this.encryptMetadata);
        }
        if (this.encryptionKey == null)
            throw new PasswordException((password == null) ? "No password given" : "Invalid Password");
        // O and U are written after computeKey because that call fills ownerEntry and userEntry.
        encryption.put("O", new PdfString(this.ownerEntry, true));
        encryption.put("U", new PdfString(this.userEntry, true));
        if (crypt == 4) {
            encryption.put("CF", this.cryptFilterDictionary);
            encryption.put("StmF", this.streamFilterName);
            encryption.put("StrF", this.stringFilterName);
            encryption.put("EFF", this.embeddedFileFilterName);
        }
    }

    /**
     * Requires Filter to be the name Standard and V to be 1, 2 or 4; Length follows the same
     * default and checks as the other constructor.
     */
    public StandardEncryption(PdfDictionary encryption, byte[] ID, String password) throws EncryptionException, PasswordException {
        try {
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {}
        PdfObject dictName = encryption.get("Filter");
        if (dictName == null || dictName.getType() != 4 || !"Standard".equals(((PdfName)dictName).getName()))
            throw new EncryptionException("unknown encryption method");
        this.version = encryption.getInt("V");
        if (this.version != 1 && this.version != 2 && this.version != 4)
            throw new EncryptionException("unsupported encryption algorithm");
        this.keyLength = encryption.getInt("Length");
        if (this.keyLength <= 0)
            this.keyLength = 40;
        if (this.keyLength < 40 || this.keyLength % 8 != 0)
            throw new EncryptionException("invalid key length");
        PdfString tmp = (PdfString)encryption.get("O");
        if (tmp != null)
            this.ownerHash = tmp.getBytes();
        tmp = (PdfString)encryption.get("U");
        if (tmp != null)
            this.userHash = tmp.getBytes();
        this.permissions = encryption.getInt("P");
        this.revision = encryption.getInt("R");
        // True only for V 4 when EncryptMetadata is anything but the shared FALSE constant,
        // including when it is absent.
        this.encryptMetadata = (this.version == 4 && encryption.get("EncryptMetadata") != PdfBoolean.FALSE);
        byte[] passwordArr = null;
        if (password != null)
            passwordArr = password.getBytes();
        this.encryptionKey = computeKey(ID, passwordArr, this.ownerHash, this.userHash, this.permissions, this.revision, this.keyLength, this.encryptMetadata);
        if (this.encryptionKey == null && password == null)
            throw new PasswordException("No password given");
        if (this.encryptionKey == null && password != null) {
            // Second attempt: the password is taken as the owner password, a user password is
            // recovered from O, and the key is derived again.
            byte[] uPass = recoverUserPassword(passwordArr, this.ownerHash, this.revision, this.keyLength);
            this.encryptionKey = computeKey(ID, uPass, this.ownerHash, this.userHash, this.permissions, this.revision, this.keyLength, this.encryptMetadata);
        }
        if (this.encryptionKey == null)
            throw new PasswordException("Invalid Password");
        // For other versions the filter names stay Identity and createFilters uses plain RC4.
        if (this.version == 4) {
            this.cryptFilterDictionary = (PdfDictionary)encryption.get("CF");
            this.streamFilterName = (PdfName)encryption.get("StmF");
            this.stringFilterName = (PdfName)encryption.get("StrF");
            this.embeddedFileFilterName = (PdfName)encryption.get("EFF");
        }
    }

    /**
     * Truncates to 32 bytes or fills the rest from the start of passwordPadding; a 3-byte password
     * gives those 3 bytes plus the first 29 padding bytes, and null gives the padding table
     * unchanged.
     */
    private byte[] padPassword(byte[] pass) {
        if (pass == null)
            pass = new byte[0];
        byte[] tmp = new byte[32];
        System.arraycopy(pass, 0, tmp, 0, (pass.length > tmp.length) ? tmp.length : pass.length);
        if (pass.length < tmp.length)
            System.arraycopy(passwordPadding, 0, tmp, pass.length, tmp.length - pass.length);
        return tmp;
    }

    /**
     * Returns the key, or null when a 32-byte stored U differs from the value computed here; if
     * uPass is null or has another length, no comparison is made and the key is returned.
     */
    public byte[] computeKey(byte[] ID, byte[] password, byte[] ownerPassword, byte[] uPass, int permissions, int revision, int keylen, boolean metadata) {
        int i, j;
        byte[] pass = padPassword(password);
        if (ownerPassword == null) {
            ownerPassword = new byte[32];
            System.arraycopy(passwordPadding, 0, ownerPassword, 0, 32);
            // With no stored O, one is generated from the digest of the padding table: revision 2
            // RC4-encrypts the padded password once with the first 5 digest bytes, and revision 3
            // rehashes the digest 50 times, then makes 20 passes keyed by the digest XORed with
            // the pass number 0 to 19.
            byte[] digest = this.md5.digest(ownerPassword);
            if (revision == 3) {
                byte[] mkey = new byte[16];
                for (i = 0; i < 50; i++)
                    digest = this.md5.digest(digest);
                System.arraycopy(pass, 0, this.ownerEntry, 0, 32);
                for (i = 0; i < 20; i++) {
                    for (j = 0; j < mkey.length; j++)
                        mkey[j] = (byte)(digest[j] ^ i);
                    Rc4Cipher rc4 = new Rc4Cipher(mkey, mkey.length);
                    rc4.scheduleKey();
                    this.ownerEntry = rc4.cryptLength(this.ownerEntry, 32);
                }
            } else {
                Rc4Cipher rc4 = new Rc4Cipher(digest, 5);
                rc4.scheduleKey();
                System.arraycopy(pass, 0, this.ownerEntry, 0, 32);
                this.ownerEntry = rc4.cryptLength(this.ownerEntry, 32);
            }
            ownerPassword = this.ownerEntry;
        } else {
            this.ownerEntry = ownerPassword;
        }
        this.md5.reset();
        this.md5.update(pass);
        this.md5.update(ownerPassword);
        // P is hashed as four bytes, lowest byte first, so P = -4 contributes FC FF FF FF.
        this.md5.update((byte)(permissions & 0xFF));
        this.md5.update((byte)(permissions >> 8 & 0xFF));
        this.md5.update((byte)(permissions >> 16 & 0xFF));
        this.md5.update((byte)(permissions >> 24 & 0xFF));
        if (ID != null)
            this.md5.update(ID);
        // Four 0xFF bytes are added only for revision 4 or later when metadata is not encrypted.
        if (revision >= 4 && !metadata)
            for (j = 0; j < 4; j++)
                this.md5.update((byte)-1);
        byte[] k = this.md5.digest();
        // Each round hashes the first keylen/8 bytes of the previous digest: all 16 bytes for a
        // 128-bit key, 5 bytes for a 40-bit key.
        if (revision >= 3)
            for (j = 0; j < 50; j++)
                k = digestRange(k, 0, keylen / 8);
        // Revision 2 always keeps 5 bytes; later revisions keep keylen/8, so 128 gives 16.
        int klen = (revision == 2) ? 5 : (keylen / 8);
        byte[] key = new byte[klen];
        System.arraycopy(k, 0, key, 0, key.length);
        if (revision >= 3) {
            // For revision 3 and later, U starts as the MD5 of the padding table and ID in its
            // first 16 bytes, with zeros after them; 20 RC4 passes then run over those 16 bytes
            // only.
            this.userEntry = new byte[32];
            try {
                this.md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException noSuchAlgorithmException) {}
            this.md5.update(passwordPadding);
            this.md5.update(ID);
            byte[] digest = this.md5.digest();
            System.arraycopy(digest, 0, this.userEntry, 0, 16);
            j = 16;
            while (j < 32)
                this.userEntry[j++] = 0;
            // the digest buffer is reused as the per-round RC4 key
            byte[] mkey = digest;
            for (j = 0; j < 20; ) {
                int kc = 0;
                while (kc < key.length) {
                    // Since & binds tighter than ^, the key byte is XORed with the pass number,
                    // which stays below 20. Only the first key.length bytes of the 16-byte buffer
                    // are replaced, and RC4 is told key.length, so the stale tail is ignored.
                    mkey[kc] = (byte)(key[kc] ^ j & 0xFF);
                    kc++;
                }
                Rc4Cipher rc4 = new Rc4Cipher(mkey, key.length);
                rc4.scheduleKey();
                this.userEntry = rc4.cryptLength(this.userEntry, 16);
                j++;
            }
            // Only the first 16 bytes are compared, because bytes 16 to 31 were left as zeros.
            if (uPass != null && uPass.length == this.userEntry.length) {
                boolean diff = false;
                int kc = 16;
                for (i = 0; i < kc; i++) {
                    if (uPass[i] != this.userEntry[i]) {
                        diff = true;
                        break;
                    }
                }
                if (diff)
                    return null;
            }
        } else {
            // In revision 2, U is the padding table encrypted under the full 5-byte key and is
            // compared over all 32 bytes.
            Rc4Cipher rc4 = new Rc4Cipher(key);
            rc4.scheduleKey();
            this.userEntry = rc4.cryptLength(passwordPadding, passwordPadding.length);
            if (uPass != null && uPass.length == this.userEntry.length) {
                boolean diff = false;
                int kc = this.userEntry.length;
                for (i = 0; i < kc; i++) {
                    if (uPass[i] != this.userEntry[i]) {
                        diff = true;
                        break;
                    }
                }
                if (diff)
                    return null;
            }
        }
        return key;
    }

    /**
     * The password must be non-null; both constructors call this only when one was given. The
     * padded password is hashed with MD5 (50 more rounds for revision 3 and later), and the result
     * is used to RC4-decrypt the O value into candidate user-password bytes for computeKey.
     */
    public byte[] recoverUserPassword(byte[] userPassword, byte[] ownerPassword, int revision, int keylen) {
        int i, k = 0;
        byte[] userPad = new byte[32];
        int pl = Math.min(32, userPassword.length);
        for (; k < pl; k++)
            userPad[k] = userPassword[k];
        int j = 0;
        while (k < 32)
            userPad[k++] = (byte)(passwordPadding[j++] & 0xFF);
        byte[] mkey = digestRange(userPad, 0, k);
        int kl = keylen >> 3;
        if (revision >= 3)
            for (i = 0; i < 50; i++)
                mkey = digestRange(mkey, 0, mkey.length);
        if (revision >= 3) {
            byte[] userKey = ownerPassword;
            byte[] key = new byte[kl];
            // The passes run with round numbers 19 down to 0, which undoes the 0 to 19 passes that
            // produced O, since RC4 encryption and decryption are the same operation.
            for (i = 19; i >= 0; i--) {
                for (j = 0; j < kl; j++)
                    key[j] = (byte)(mkey[j] ^ i & 0xFF);

                Rc4Cipher rc4 = new Rc4Cipher(key, key.length);
                rc4.scheduleKey();
                userKey = rc4.crypt(userKey);
            }
            return userKey;
        }
        // Revision 2 uses the first keylen/8 digest bytes for a single pass, e.g. 5 bytes for a
        // 40-bit key.
        byte[] key = new byte[kl];
        System.arraycopy(mkey, 0, key, 0, kl);

        Rc4Cipher rc4cr = new Rc4Cipher(key, key.length);
        rc4cr.scheduleKey();
        byte[] userKey = rc4cr.crypt(ownerPassword);
        return userKey;
    }

    /**
     * Hashes the file key followed by the object and generation numbers, plus four fixed bytes for
     * AES, and keeps min(key length + 5, 16) digest bytes. A 5-byte key with object 12, generation
     * 0 hashes 10 bytes (key, 0C 00 00, 00 00) and yields a 10-byte key.
     */
    public byte[] computeObjectKey(int objectNum, int objectGen, byte[] key, boolean isAES) {
        byte[] extra = new byte[key.length + 9];
        int mk = 0;
        int j = 0;
        while (j < key.length) {
            extra[mk++] = key[j];
            j++;
        }
        // Only the low three bytes of the object number and the low two bytes of the generation
        // are used, lowest first; object 0x01020304 contributes 04 03 02.
        extra[mk++] = (byte)(objectNum & 0xFF);
        extra[mk++] = (byte)(objectNum >> 8 & 0xFF);
        extra[mk++] = (byte)(objectNum >> 16 & 0xFF);
        extra[mk++] = (byte)(objectGen & 0xFF);
        extra[mk++] = (byte)(objectGen >> 8 & 0xFF);
        if (isAES) {
            extra[mk++] = 115;
            extra[mk++] = 65;
            extra[mk++] = 108;
            extra[mk++] = 84;
        }
        byte[] digest = digestRange(extra, 0, mk);
        int len = Math.min(key.length + 5, 16);
        byte[] skey = new byte[len];
        System.arraycopy(digest, 0, skey, 0, skey.length);
        return skey;
    }

    /**
     * Looks up the filter dictionary named by type in cryptFilters and reads CFM only when the
     * entry's type code is 10. A missing CFM or the name None gives an IdentityFilter, V2 gives
     * RC4, AESV2 gives AES with the marked object key, and any other name throws.
     */
    public CryptFilter createFilter(PdfDictionary cryptFilters, PdfName type, int objectNum, int objectGen, byte[] key) throws EncryptionException {
        PdfDictionary thisFilterDictionary = (PdfDictionary)cryptFilters.get(type.getName());
        PdfName cryptFilterMethod = null;
        if (thisFilterDictionary != null && thisFilterDictionary.getType() == 10)
            cryptFilterMethod = (PdfName)thisFilterDictionary.get("CFM");
        if (cryptFilterMethod == null || "None".equals(cryptFilterMethod.getName()))
            return new IdentityFilter();
        if ("V2".equals(cryptFilterMethod.getName()))
            return new Rc4Cipher(computeObjectKey(objectNum, objectGen, key, false));
        if ("AESV2".equals(cryptFilterMethod.getName()))
            return new AesFilter(computeObjectKey(objectNum, objectGen, key, true));
        throw new EncryptionException("Unknown crypto method");
    }

    /**
     * For V 4, separate filters are built for the StmF and StrF names. Otherwise one RC4 filter
     * fills both slots, which works because FilterPair reschedules its key before each use.
     */
    public FilterPair createFilters(int objectNum, int objectGen) throws EncryptionException {
        FilterPair filterPair;
        if (this.version == 4) {
            CryptFilter streamFilter = createFilter(this.cryptFilterDictionary, this.streamFilterName, objectNum, objectGen, this.encryptionKey);
            CryptFilter stringFilter = createFilter(this.cryptFilterDictionary, this.stringFilterName, objectNum, objectGen, this.encryptionKey);
            filterPair = new FilterPair(streamFilter, stringFilter);
        } else {
            CryptFilter rc4 = new Rc4Cipher(computeObjectKey(objectNum, objectGen, this.encryptionKey, false));
            filterPair = new FilterPair(rc4, rc4);
        }
        return filterPair;
    }
}
