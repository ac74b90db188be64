/*
 * sslio.c - the JNI glue of com.valvomex.protocol.ssl over OpenSSL.
 *
 * Each object keeps its C data in a kaffe.util.Ptr: SslCtx an SSL_CTX, SslIO a struct conn
 * (the SSL and its socket), X509Certificate an X509, X509CertificateChain a STACK_OF(X509),
 * X509Extension an X509_EXTENSION that belongs to its certificate.
 * During the handshake OpenSSL's check of each certificate of the peer's chain goes to
 * SslIO.verifyCallback; an exception thrown there refuses the certificate and ends the
 * handshake with that exception.
 */

#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>

#define PKG "com/valvomex/protocol/ssl/"
#define FN(cls, name) Java_com_valvomex_protocol_ssl_##cls##_##name
#define CHUNK 16384

struct conn {
	SSL_CTX *ctx;
	SSL *ssl;
	int fd;
	JNIEnv *env;		/* set while OpenSSL may call verify_cb */
	jobject self;		/* the SslIO */
};

static int conn_index = -1;

static void throw_new(JNIEnv *env, const char *name, const char *msg)
{
	jclass cls = (*env)->FindClass(env, name);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

/* Throws name with OpenSSL's first queued error, else with msg. */
static void throw_ssl(JNIEnv *env, const char *name, const char *msg)
{
	char buf[256];
	unsigned long e = ERR_get_error();

	if (e != 0) {
		ERR_error_string_n(e, buf, sizeof buf);
		msg = buf;
	}
	ERR_clear_error();
	throw_new(env, name, msg);
}

static jfieldID ptr_address(JNIEnv *env)
{
	static jfieldID id;

	/* looked up once: the field stays while the class does */
	if (id == NULL)
		id = (*env)->GetFieldID(env, (*env)->FindClass(env, "kaffe/util/Ptr"), "address", "J");
	return id;
}

static jobject new_ptr(JNIEnv *env, void *p)
{
	jclass cls = (*env)->FindClass(env, "kaffe/util/Ptr");
	jobject ptr;

	if (cls == NULL)
		return NULL;
	ptr = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	if (ptr != NULL)
		(*env)->SetLongField(env, ptr, ptr_address(env), (jlong) (intptr_t) p);
	return ptr;
}

static void *ptr_of(JNIEnv *env, jobject ptr)
{
	return ptr == NULL ? NULL : (void *) (intptr_t) (*env)->GetLongField(env, ptr, ptr_address(env));
}

/* A new X509Certificate owning x. */
static jobject new_cert(JNIEnv *env, X509 *x)
{
	jclass cls = (*env)->FindClass(env, PKG "X509Certificate");
	jobject ptr = cls != NULL ? new_ptr(env, x) : NULL;
	jobject cert = NULL;

	if (ptr != NULL)
		cert = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Lkaffe/util/Ptr;)V"), ptr);
	if (cert == NULL)
		X509_free(x);
	return cert;
}

static jstring new_string(JNIEnv *env, const char *s)
{
	return s != NULL ? (*env)->NewStringUTF(env, s) : NULL;
}

/* The text written to a memory BIO, which it frees. */
static jstring bio_string(JNIEnv *env, BIO *bio)
{
	char *data;
	long len = BIO_get_mem_data(bio, &data);
	char *s = malloc(len + 1);
	jstring str = NULL;

	if (s != NULL) {
		memcpy(s, data, len);
		s[len] = 0;
		str = (*env)->NewStringUTF(env, s);
		free(s);
	}
	BIO_free(bio);
	return str;
}

static jstring name_string(JNIEnv *env, const X509_NAME *name)
{
	char *s = X509_NAME_oneline(name, NULL, 0);
	jstring str = new_string(env, s);

	OPENSSL_free(s);
	return str;
}

static jstring time_string(JNIEnv *env, const ASN1_TIME *t)
{
	BIO *bio = BIO_new(BIO_s_mem());

	ASN1_TIME_print(bio, t);
	return bio_string(env, bio);
}

/* Hands OpenSSL's check of one certificate of the chain to SslIO.verifyCallback. */
static int verify_cb(int ok, X509_STORE_CTX *store)
{
	SSL *ssl = X509_STORE_CTX_get_ex_data(store, SSL_get_ex_data_X509_STORE_CTX_idx());
	struct conn *c = ssl != NULL ? SSL_get_ex_data(ssl, conn_index) : NULL;
	JNIEnv *env;
	STACK_OF(X509) *chain;
	jclass cls;
	jobject ptr, jchain = NULL;
	int err = X509_STORE_CTX_get_error(store);

	if (c == NULL || c->env == NULL)
		return ok;
	env = c->env;
	if ((*env)->ExceptionCheck(env) || (*env)->PushLocalFrame(env, 16) != 0)
		return 0;
	chain = X509_STORE_CTX_get1_chain(store);
	cls = (*env)->FindClass(env, PKG "X509CertificateChain");
	ptr = cls != NULL ? new_ptr(env, chain) : NULL;
	if (ptr != NULL)
		jchain = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Lkaffe/util/Ptr;I)V"),
			ptr, sk_X509_num(chain));
	if (jchain == NULL) {
		sk_X509_pop_free(chain, X509_free);
		(*env)->PopLocalFrame(env, NULL);
		return 0;
	}
	(*env)->CallVoidMethod(env, c->self,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->self), "verifyCallback",
			"(L" PKG "X509CertificateChain;IILjava/lang/String;Z)V"),
		jchain, X509_STORE_CTX_get_error_depth(store), err,
		new_string(env, X509_verify_cert_error_string(err)), ok ? JNI_TRUE : JNI_FALSE);
	(*env)->PopLocalFrame(env, NULL);
	return (*env)->ExceptionCheck(env) ? 0 : 1;
}

/* SslCtx */

JNIEXPORT void JNICALL FN(SslCtx, init0)(JNIEnv *env, jclass cls)
{
	OPENSSL_init_ssl(0, NULL);
	conn_index = SSL_get_ex_new_index(0, NULL, NULL, NULL, NULL);
}

/* mode: 3 * protocol (TLS 1.0, SSL 2, SSL 3, any) + role (either, client, server). */
JNIEXPORT jobject JNICALL FN(SslCtx, initInstance0)(JNIEnv *env, jobject self, jint mode)
{
	static const int versions[] = { TLS1_VERSION, SSL2_VERSION, SSL3_VERSION, 0 };
	const SSL_METHOD *method;
	SSL_CTX *ctx;
	int v;
	jobject ptr;

	if (mode < 0 || mode > 11) {
		throw_new(env, PKG "SslRuntimeException", "unknown SSL mode");
		return NULL;
	}
	method = mode % 3 == 1 ? TLS_client_method() : mode % 3 == 2 ? TLS_server_method() : TLS_method();
	v = versions[mode / 3];
	ctx = SSL_CTX_new(method);
	if (ctx == NULL || (v != 0 && (!SSL_CTX_set_min_proto_version(ctx, v) || !SSL_CTX_set_max_proto_version(ctx, v)))) {
		SSL_CTX_free(ctx);
		throw_ssl(env, PKG "SslRuntimeException", "protocol not supported");
		return NULL;
	}
	/* a peer that closes without close_notify ends the stream */
	SSL_CTX_set_options(ctx, SSL_OP_IGNORE_UNEXPECTED_EOF);
	SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, verify_cb);
	/* OpenSSL's own CAs, or those SSL_CERT_FILE and SSL_CERT_DIR name */
	SSL_CTX_set_default_verify_paths(ctx);
	ptr = new_ptr(env, ctx);
	if (ptr == NULL)
		SSL_CTX_free(ctx);
	return ptr;
}

JNIEXPORT void JNICALL FN(SslCtx, addCertificateFile0)(JNIEnv *env, jobject self, jobject ptr, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);

	if (p == NULL)
		return;
	if (!SSL_CTX_load_verify_locations(ptr_of(env, ptr), p, NULL))
		throw_ssl(env, PKG "SslRuntimeException", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL FN(SslCtx, setCertificateDirectory0)(JNIEnv *env, jobject self, jobject ptr, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);

	if (p == NULL)
		return;
	if (!SSL_CTX_load_verify_locations(ptr_of(env, ptr), NULL, p))
		throw_ssl(env, PKG "SslRuntimeException", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL FN(SslCtx, freeCtx0)(JNIEnv *env, jobject self, jobject ptr)
{
	SSL_CTX_free(ptr_of(env, ptr));
}

/* SslIO */

JNIEXPORT jobject JNICALL FN(SslIO, initInstance0)(JNIEnv *env, jobject self, jobject jctx)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, jctx), "m_internal", "Lkaffe/util/Ptr;");
	struct conn *c = calloc(1, sizeof *c);
	jobject ptr;

	if (c == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "sslio");
		return NULL;
	}
	c->ctx = ptr_of(env, (*env)->GetObjectField(env, jctx, f));
	c->fd = -1;
	SSL_CTX_up_ref(c->ctx);
	ptr = new_ptr(env, c);
	if (ptr == NULL) {
		SSL_CTX_free(c->ctx);
		free(c);
	}
	return ptr;
}

static void conn_close(struct conn *c)
{
	if (c->fd >= 0) {
		SSL_shutdown(c->ssl);
		close(c->fd);
		c->fd = -1;
	}
	ERR_clear_error();
}

JNIEXPORT jobject JNICALL FN(SslIO, connect0)(JNIEnv *env, jobject self, jobject ptr, jstring jhost, jint port)
{
	struct conn *c = ptr_of(env, ptr);
	struct addrinfo hints, *res, *ai;
	char service[16];
	const char *host;
	int rc, fd = -1, err = 0;

	host = (*env)->GetStringUTFChars(env, jhost, NULL);
	if (host == NULL)
		return NULL;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", (int) port);
	rc = getaddrinfo(host, service, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, jhost, host);
	if (rc != 0) {
		throw_new(env, PKG "SslException", gai_strerror(rc));
		return NULL;
	}
	for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			err = errno;
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(res);
	if (fd < 0) {
		throw_new(env, PKG "SslException", strerror(err));
		return NULL;
	}
	conn_close(c);
	SSL_free(c->ssl);
	c->ssl = SSL_new(c->ctx);
	if (c->ssl == NULL) {
		close(fd);
		throw_ssl(env, PKG "SslException", "no SSL");
		return NULL;
	}
	c->fd = fd;
	SSL_set_fd(c->ssl, fd);
	SSL_set_ex_data(c->ssl, conn_index, c);
	c->env = env;
	c->self = self;
	rc = SSL_connect(c->ssl);
	c->env = NULL;
	if (rc != 1) {
		if (!(*env)->ExceptionCheck(env))
			throw_ssl(env, PKG "SslException", "handshake failed");
		ERR_clear_error();
		close(fd);
		c->fd = -1;
		return NULL;
	}
	return ptr;
}

JNIEXPORT void JNICALL FN(SslIO, close0)(JNIEnv *env, jobject self, jobject ptr)
{
	conn_close(ptr_of(env, ptr));
}

JNIEXPORT jint JNICALL FN(SslIO, read0)(JNIEnv *env, jobject self, jobject ptr, jbyteArray buff, jint off, jint len)
{
	struct conn *c = ptr_of(env, ptr);
	char buf[CHUNK];
	int n;

	if (c->fd < 0) {
		throw_new(env, PKG "SslException", "not connected");
		return -1;
	}
	if (len <= 0)
		return 0;
	c->env = env;
	c->self = self;
	n = SSL_read(c->ssl, buf, len < CHUNK ? len : CHUNK);
	c->env = NULL;
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buff, off, n, (jbyte *) buf);
		return n;
	}
	if (SSL_get_error(c->ssl, n) == SSL_ERROR_ZERO_RETURN)
		return 0;
	if (!(*env)->ExceptionCheck(env))
		throw_ssl(env, PKG "SslException", "read failed");
	return -1;
}

JNIEXPORT void JNICALL FN(SslIO, write0)(JNIEnv *env, jobject self, jobject ptr, jbyteArray buff, jint off, jint len)
{
	struct conn *c = ptr_of(env, ptr);
	char buf[CHUNK];
	int n;

	if (c->fd < 0) {
		throw_new(env, PKG "SslException", "not connected");
		return;
	}
	while (len > 0) {
		n = len < CHUNK ? len : CHUNK;
		(*env)->GetByteArrayRegion(env, buff, off, n, (jbyte *) buf);
		c->env = env;
		c->self = self;
		n = SSL_write(c->ssl, buf, n);
		c->env = NULL;
		if (n <= 0) {
			if (!(*env)->ExceptionCheck(env))
				throw_ssl(env, PKG "SslException", "write failed");
			return;
		}
		off += n;
		len -= n;
	}
}

JNIEXPORT jobject JNICALL FN(SslIO, getPeerCertificate0)(JNIEnv *env, jobject self, jobject ptr)
{
	struct conn *c = ptr_of(env, ptr);
	X509 *x = c->ssl != NULL ? SSL_get1_peer_certificate(c->ssl) : NULL;

	return x != NULL ? new_cert(env, x) : NULL;
}

JNIEXPORT void JNICALL FN(SslIO, freeSsl0)(JNIEnv *env, jobject self, jobject ptr)
{
	struct conn *c = ptr_of(env, ptr);

	if (c == NULL)
		return;
	if (c->fd >= 0)
		close(c->fd);
	SSL_free(c->ssl);
	SSL_CTX_free(c->ctx);
	free(c);
}

/* X509Certificate */

/* Parses a PEM or DER certificate. */
JNIEXPORT jobject JNICALL FN(X509Certificate, init0)(JNIEnv *env, jobject self, jbyteArray buff, jint len)
{
	jbyte *b = (*env)->GetByteArrayElements(env, buff, NULL);
	const unsigned char *p = (const unsigned char *) b;
	BIO *bio;
	X509 *x;
	jobject ptr;

	if (b == NULL)
		return NULL;
	bio = BIO_new_mem_buf(b, len);
	x = PEM_read_bio_X509(bio, NULL, NULL, NULL);
	BIO_free(bio);
	if (x == NULL) {
		ERR_clear_error();
		x = d2i_X509(NULL, &p, len);
	}
	(*env)->ReleaseByteArrayElements(env, buff, b, JNI_ABORT);
	if (x == NULL) {
		throw_ssl(env, PKG "SslRuntimeException", "not a certificate");
		return NULL;
	}
	ptr = new_ptr(env, x);
	if (ptr == NULL)
		X509_free(x);
	return ptr;
}

#define CERT ((X509 *) ptr_of(env, ptr))

JNIEXPORT jstring JNICALL FN(X509Certificate, getSubjectName0)(JNIEnv *env, jobject self, jobject ptr)
{
	return name_string(env, X509_get_subject_name(CERT));
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getIssuerName0)(JNIEnv *env, jobject self, jobject ptr)
{
	return name_string(env, X509_get_issuer_name(CERT));
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getPublicKey0)(JNIEnv *env, jobject self, jobject ptr)
{
	BIO *bio = BIO_new(BIO_s_mem());

	EVP_PKEY_print_public(bio, X509_get0_pubkey(CERT), 0, NULL);
	return bio_string(env, bio);
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getPublicKeyAlgorithm0)(JNIEnv *env, jobject self, jobject ptr)
{
	ASN1_OBJECT *alg;
	char buf[128];

	X509_PUBKEY_get0_param(&alg, NULL, NULL, NULL, X509_get_X509_PUBKEY(CERT));
	OBJ_obj2txt(buf, sizeof buf, alg, 0);
	return new_string(env, buf);
}

JNIEXPORT jint JNICALL FN(X509Certificate, getNumberOfExtensions0)(JNIEnv *env, jobject self, jobject ptr)
{
	return X509_get_ext_count(CERT);
}

JNIEXPORT jobject JNICALL FN(X509Certificate, getExtension0)(JNIEnv *env, jobject self, jobject ptr, jint indx)
{
	X509_EXTENSION *e = X509_get_ext(CERT, indx);
	jclass cls = (*env)->FindClass(env, PKG "X509Extension");
	jobject eptr;

	if (e == NULL) {
		throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "no such extension");
		return NULL;
	}
	if (cls == NULL || (eptr = new_ptr(env, e)) == NULL)
		return NULL;
	return (*env)->NewObject(env, cls,
		(*env)->GetMethodID(env, cls, "<init>", "(L" PKG "X509Certificate;Lkaffe/util/Ptr;)V"), self, eptr);
}

/* The X.509 version: 3 for a v3 certificate. */
JNIEXPORT jlong JNICALL FN(X509Certificate, getVersion0)(JNIEnv *env, jobject self, jobject ptr)
{
	return X509_get_version(CERT) + 1;
}

/* The serial number in hexadecimal. */
JNIEXPORT jstring JNICALL FN(X509Certificate, getSerialNumber0)(JNIEnv *env, jobject self, jobject ptr)
{
	BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(CERT), NULL);
	char *s = bn != NULL ? BN_bn2hex(bn) : NULL;
	jstring str = new_string(env, s);

	OPENSSL_free(s);
	BN_free(bn);
	return str;
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getNotBefore0)(JNIEnv *env, jobject self, jobject ptr)
{
	return time_string(env, X509_get0_notBefore(CERT));
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getNotAfter0)(JNIEnv *env, jobject self, jobject ptr)
{
	return time_string(env, X509_get0_notAfter(CERT));
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getSignature0)(JNIEnv *env, jobject self, jobject ptr)
{
	const ASN1_BIT_STRING *sig;
	BIO *bio = BIO_new(BIO_s_mem());

	X509_get0_signature(&sig, NULL, CERT);
	X509_signature_dump(bio, sig, 8);
	return bio_string(env, bio);
}

JNIEXPORT jstring JNICALL FN(X509Certificate, getSignatureAlgorithm0)(JNIEnv *env, jobject self, jobject ptr)
{
	return new_string(env, OBJ_nid2ln(X509_get_signature_nid(CERT)));
}

JNIEXPORT void JNICALL FN(X509Certificate, freeCert0)(JNIEnv *env, jobject self, jobject ptr)
{
	X509_free(CERT);
}

/* X509CertificateChain */

JNIEXPORT jobject JNICALL FN(X509CertificateChain, item0)(JNIEnv *env, jobject self, jobject ptr, jint index)
{
	X509 *x = sk_X509_value(ptr_of(env, ptr), index);

	X509_up_ref(x);
	return new_cert(env, x);
}

JNIEXPORT void JNICALL FN(X509CertificateChain, freeCertChain0)(JNIEnv *env, jobject self, jobject ptr)
{
	sk_X509_pop_free(ptr_of(env, ptr), X509_free);
}

/* X509Extension */

#define EXT ((X509_EXTENSION *) ptr_of(env, ptr))

JNIEXPORT jstring JNICALL FN(X509Extension, id2SN)(JNIEnv *env, jclass cls, jint id)
{
	return new_string(env, OBJ_nid2sn(id));
}

JNIEXPORT jstring JNICALL FN(X509Extension, id2LN)(JNIEnv *env, jclass cls, jint id)
{
	return new_string(env, OBJ_nid2ln(id));
}

JNIEXPORT jint JNICALL FN(X509Extension, getID0)(JNIEnv *env, jobject self, jobject ptr)
{
	return OBJ_obj2nid(X509_EXTENSION_get_object(EXT));
}

JNIEXPORT jboolean JNICALL FN(X509Extension, isCritical0)(JNIEnv *env, jobject self, jobject ptr)
{
	return X509_EXTENSION_get_critical(EXT) ? JNI_TRUE : JNI_FALSE;
}

/* The value as OpenSSL prints it (e.g. "DNS:a.example, DNS:b.example"), else its raw bytes. */
JNIEXPORT jstring JNICALL FN(X509Extension, toString0)(JNIEnv *env, jobject self, jobject ptr)
{
	BIO *bio = BIO_new(BIO_s_mem());

	if (!X509V3_EXT_print(bio, EXT, 0, 0))
		ASN1_STRING_print(bio, X509_EXTENSION_get_data(EXT));
	return bio_string(env, bio);
}
