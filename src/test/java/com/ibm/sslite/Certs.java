package com.ibm.sslite;

import java.io.File;
import java.nio.file.Files;

/**
 * Test certificates and keys, made once per run with openssl in a temporary folder: an RSA CA
 * and a leaf it signs (CN=localhost, 1024 bits), a 512-bit RSA leaf, and a DSA CA and leaf.
 * Keys are PKCS#8 DER (name.key) and, for RSA, PKCS#1 DER (name.rsa).
 */
final class Certs {
    static final File DIR;

    static {
        try {
            DIR = Files.createTempDirectory("certs").toFile();
            DIR.deleteOnExit();
            rsa("ca", 1024, null, "/CN=Test CA/O=SSLite");
            rsa("leaf", 1024, "ca", "/CN=localhost/O=SSLite/C=US");
            rsa("leaf512", 512, "ca", "/CN=localhost/OU=Export");
            openssl("dsaparam", "-out", "dsa.param", "1024");
            dsa("dsaca", null, "/CN=DSA CA");
            dsa("dsaleaf", "dsaca", "/CN=localhost/OU=DSA");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static byte[] read(String file) throws Exception {
        return Files.readAllBytes(new File(DIR, file).toPath());
    }

    static X509Certificate cert(String name) throws Exception {
        return new X509Certificate(read(name + ".der"), name);
    }

    static X509Certificate withKey(String name) throws Exception {
        return new X509Certificate(read(name + ".der"), read(name + ".key"), name);
    }

    static void openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
    }

    private static void rsa(String name, int bits, String ca, String subject) throws Exception {
        openssl("genrsa", "-out", name + ".pem", "" + bits);
        openssl("rsa", "-in", name + ".pem", "-outform", "DER", "-traditional", "-out", name + ".rsa");
        finish(name, ca, subject, "sha1");
    }

    private static void dsa(String name, String ca, String subject) throws Exception {
        openssl("gendsa", "-out", name + ".pem", "dsa.param");
        finish(name, ca, subject, "sha1");
    }

    private static void finish(String name, String ca, String subject, String md) throws Exception {
        openssl("pkcs8", "-topk8", "-nocrypt", "-in", name + ".pem", "-outform", "DER", "-out", name + ".key");
        if (ca == null) {
            openssl("req", "-new", "-x509", "-key", name + ".pem", "-subj", subject, "-days", "3650", "-" + md,
                    "-addext", "basicConstraints=critical,CA:TRUE", "-outform", "DER", "-out", name + ".der");
        } else {
            openssl("req", "-new", "-key", name + ".pem", "-subj", subject, "-out", name + ".csr");
            openssl("x509", "-req", "-in", name + ".csr", "-CA", ca + ".der", "-CAform", "DER", "-CAkey", ca + ".pem",
                    "-CAcreateserial", "-days", "3650", "-" + md, "-outform", "DER", "-out", name + ".der");
        }
    }
}
