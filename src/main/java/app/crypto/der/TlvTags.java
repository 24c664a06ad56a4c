/*
 * Holds byte-sequence constants that TlvParser compares against the bytes after each entry's
 * header to decide which field to fill. final fixes only each reference, so the array contents are
 * shared by every user and must not be written.
 */
package app.crypto.der;

public final class TlvTags {

    public final static byte[] tagAlgorithm = {};

    public final static byte[] tagKeyUsage = {};

    public final static byte[] tagBefore = {};

    public final static byte[] tagNotAfter = {};

    public final static byte[] tagAuthority = {};

    public final static byte[] tagVersion = {};

    public final static byte[] tagSerial = {};

    public final static byte[] tagSignature = {};

    public final static byte[] tagIssuer = {};

    public final static byte[] tagValidity = {};

    public final static byte[] tagSubject = {};

    public final static byte[] tagPublicKey = {};

    public final static byte[] tagExtensions = {};

    public final static byte[] tagCrl = {};

    public final static byte[] tagOcsp = {};

    public final static byte[] tagNonce = {};


}
