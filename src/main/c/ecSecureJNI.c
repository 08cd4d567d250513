/*
 * ecSecureJNI: the native of com.obralia.util.jni.ecsecure.ecSecureJNI. encryptData returns
 * PKCS#7 enveloped data (DER) that only the holder of the certificate can open, through OpenSSL's
 * libcrypto. The certificate file may be PEM or DER X.509, or a PKCS#7 certs-only file (.p7c),
 * whose first certificate is taken.
 */
#include <jni.h>
#include <stdio.h>
#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>

static void throw_exception(JNIEnv *env, const char *cls, const char *what, const char *detail)
{
	char msg[1024];
	snprintf(msg, sizeof msg, "%s: %s", what, detail);
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* Throws an Exception with OpenSSL's reason for the last error. */
static void throw_openssl(JNIEnv *env, const char *what)
{
	const char *reason = ERR_reason_error_string(ERR_peek_last_error());
	throw_exception(env, "java/lang/Exception", what, reason ? reason : "unknown error");
	ERR_clear_error();
}

static X509 *read_certificate(BIO *in)
{
	X509 *cert = PEM_read_bio_X509(in, NULL, NULL, NULL);
	PKCS7 *p7 = NULL;

	if (cert == NULL && BIO_reset(in) == 0)
		cert = d2i_X509_bio(in, NULL);
	if (cert == NULL && BIO_reset(in) == 0)
		p7 = PEM_read_bio_PKCS7(in, NULL, NULL, NULL);
	if (cert == NULL && p7 == NULL && BIO_reset(in) == 0)
		p7 = d2i_PKCS7_bio(in, NULL);
	if (p7 != NULL && PKCS7_type_is_signed(p7) && sk_X509_num(p7->d.sign->cert) > 0)
	{
		cert = sk_X509_value(p7->d.sign->cert, 0);
		X509_up_ref(cert);
	}
	PKCS7_free(p7);
	return cert;
}

JNIEXPORT jbyteArray JNICALL Java_com_obralia_util_jni_ecsecure_ecSecureJNI_encryptData
	(JNIEnv *env, jclass cls, jstring jcertFile, jbyteArray jplain)
{
	const char *certFile = (*env)->GetStringUTFChars(env, jcertFile, NULL);
	BIO *in = BIO_new_file(certFile, "rb");
	jbyteArray result = NULL;

	if (in == NULL)
	{
		throw_exception(env, "java/io/FileNotFoundException", "Cannot open certificate file", certFile);
		ERR_clear_error();
		(*env)->ReleaseStringUTFChars(env, jcertFile, certFile);
		return NULL;
	}
	(*env)->ReleaseStringUTFChars(env, jcertFile, certFile);

	X509 *cert = read_certificate(in);
	BIO_free(in);
	if (cert == NULL)
	{
		throw_openssl(env, "Cannot read certificate");
		return NULL;
	}

	jsize len = (*env)->GetArrayLength(env, jplain);
	jbyte *plain = (*env)->GetByteArrayElements(env, jplain, NULL);
	BIO *data = BIO_new_mem_buf(plain, len);
	STACK_OF(X509) *recipients = sk_X509_new_null();
	sk_X509_push(recipients, cert);

	PKCS7 *p7 = PKCS7_encrypt(recipients, data, EVP_aes_256_cbc(), PKCS7_BINARY);
	BIO *out = BIO_new(BIO_s_mem());
	if (p7 == NULL || i2d_PKCS7_bio(out, p7) != 1)
	{
		throw_openssl(env, "Cannot encrypt");
	}
	else
	{
		char *der;
		long derLen = BIO_get_mem_data(out, &der);
		result = (*env)->NewByteArray(env, derLen);
		(*env)->SetByteArrayRegion(env, result, 0, derLen, (jbyte *)der);
	}

	BIO_free(out);
	PKCS7_free(p7);
	BIO_free(data);
	(*env)->ReleaseByteArrayElements(env, jplain, plain, JNI_ABORT);
	sk_X509_pop_free(recipients, X509_free);
	return result;
}
