/*
 * Builds the test PKI on first use by running the openssl command line in a new temporary
 * directory, then serves the files by name. The static initialiser's order matters: rsa() and
 * dsa() make each key and certificate, ca() needs the ca and leaf files already present, and
 * dsa.param must exist before dsa() runs. read, cert and withKey only load files, while tests may
 * also call openssl() to add files to the same directory. Any failure aborts class loading with
 * ExceptionInInitializerError, so later uses of the class fail too.
 */
package com.ibm.sslite;

import java.io.File;
import java.nio.file.Files;

/**
 * Test certificates and keys, made once per run with openssl in a temporary folder: an RSA CA
 * and a leaf it signs (CN=localhost, 1024 bits), a 512-bit RSA leaf, and a DSA CA and leaf (q of 160 bits).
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
            ca();
            // One parameter set is shared, so dsaca and dsaleaf have the same p, q and g.
            openssl("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-pkeyopt", "dsa_paramgen_q_bits:160", "-out", "dsa.param");
            dsa("dsaca", null, "/CN=DSA CA");
            dsa("dsaleaf", "dsaca", "/CN=localhost/OU=DSA");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static byte[] read(String file) throws Exception {
        return Files.readAllBytes(new File(DIR, file).toPath());
    }

    /**
     * cert loads only the DER certificate, using the name as alias; withKey also loads the PKCS#8
     * key.
     */
    static X509Certificate cert(String name) throws Exception {
        return new X509Certificate(read(name + ".der"), name);
    }

    static X509Certificate withKey(String name) throws Exception {
        return new X509Certificate(read(name + ".der"), read(name + ".key"), name);
    }

    /**
     * File arguments are relative, since the process runs with DIR as its working directory.
     */
    static void openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // stderr is merged into stdout and read to the end before waitFor, which keeps the child
        // from stalling on a full pipe; the text goes into the exception when the exit status is
        // non-zero.
        Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
    }

    // with openssl ca: expired.der and future.der (leaf's key, signed by ca), ca.crl revoking leaf
    // (CRL number 1), old.crl (2, expired), delta.crl (a later delta CRL numbered 3)
    private static void ca() throws Exception {
        // A minimal openssl ca setup: an empty policy section, SHA-1 signing, and a delta section
        // whose critical extension the delta CRL carries.
        Files.write(new File(DIR, "ca.cnf").toPath(), ("[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ncrlnumber=crlnumber\n"
                + "serial=serial\nnew_certs_dir=.\npolicy=p\nunique_subject=no\ndefault_md=sha1\n[p]\n"
                + "[delta]\n2.5.29.27=critical,ASN1:INTEGER:1\n").getBytes());
        Files.write(new File(DIR, "index.txt").toPath(), new byte[0]);
        Files.write(new File(DIR, "crlnumber").toPath(), "01\n".getBytes());
        Files.write(new File(DIR, "serial").toPath(), "1000\n".getBytes());
        // openssl ca takes PEM certificates, so ca and leaf are converted first; leaf.crt is also
        // what -revoke reads.
        openssl("x509", "-inform", "DER", "-in", "ca.der", "-out", "ca.crt");
        openssl("x509", "-inform", "DER", "-in", "leaf.der", "-out", "leaf.crt");
        // Both certificates reuse leaf.csr with -preserveDN, so they keep leaf's subject and key,
        // with fixed dates wholly in the past and wholly in the future.
        for (String[] c : new String[][] {{"expired", "20100101000000Z", "20110101000000Z"}, {"future", "20400101000000Z", "20410101000000Z"}}) {
            openssl("ca", "-config", "ca.cnf", "-batch", "-notext", "-preserveDN", "-keyfile", "ca.pem", "-cert", "ca.crt",
                    "-in", "leaf.csr", "-startdate", c[1], "-enddate", c[2], "-out", c[0] + ".crt");
            openssl("x509", "-in", c[0] + ".crt", "-outform", "DER", "-out", c[0] + ".der");
        }
        openssl("ca", "-config", "ca.cnf", "-keyfile", "ca.pem", "-cert", "ca.crt", "-revoke", "leaf.crt");
        // Order matters: the revocation must be recorded in index.txt first, and each -gencrl
        // takes the next number from crlnumber.
        for (String[] c : new String[][] {{"ca", "20200101000000Z", "20400101000000Z", "p"}, {"old", "20190101000000Z", "20190201000000Z", "p"},
                {"delta", "20200102000000Z", "20400101000000Z", "delta"}}) {
            openssl("ca", "-config", "ca.cnf", "-gencrl", "-keyfile", "ca.pem", "-cert", "ca.crt", "-crlexts", c[3],
                    "-crl_lastupdate", c[1], "-crl_nextupdate", c[2], "-out", c[0] + ".pem.crl");
            openssl("crl", "-in", c[0] + ".pem.crl", "-outform", "DER", "-out", c[0] + ".crl");
        }
    }

    private static void rsa(String name, int bits, String ca, String subject) throws Exception {
        openssl("genrsa", "-out", name + ".pem", "" + bits);
        // -traditional writes the PKCS#1 form, while finish() writes the PKCS#8 form.
        openssl("rsa", "-in", name + ".pem", "-outform", "DER", "-traditional", "-out", name + ".rsa");
        finish(name, ca, subject, "sha1");
    }

    private static void dsa(String name, String ca, String subject) throws Exception {
        openssl("gendsa", "-out", name + ".pem", "dsa.param");
        finish(name, ca, subject, "sha1");
    }

    private static void finish(String name, String ca, String subject, String md) throws Exception {
        openssl("pkcs8", "-topk8", "-nocrypt", "-in", name + ".pem", "-outform", "DER", "-out", name + ".key");
        // With no issuer this makes a self-signed certificate marked CA:TRUE. Otherwise it makes a
        // CSR and has the named CA sign it, with -CAcreateserial creating the serial file.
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
