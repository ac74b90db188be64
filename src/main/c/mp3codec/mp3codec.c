/*
 * mp3codec.c - the JNI glue of org.tortator.audio.codec.MP3Codec over libmpg123.
 *
 * openCodec0 makes a decoder fed by the codec, giving signed 16-bit PCM in the machine's byte
 * order at the rate and channel count asked for. decodeCodec0 feeds it the raw bytes given, if
 * any, and returns the PCM bytes it writes: 0 when it needs more input, -1 when it was given no
 * input and holds nothing. The stream's ID3v2 tags reach callbackstr (ARTIST, TITLE, ALBUM,
 * YEAR, GENRE, COMMENT) once they are read. The handle is a kaffe.util.Ptr.
 */

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include <mpg123.h>

static void throw_io(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static jfieldID address(JNIEnv *env)
{
	static jfieldID id;

	/* looked up once: the field stays while the class does */
	if (id == NULL)
		id = (*env)->GetFieldID(env, (*env)->FindClass(env, "kaffe/util/Ptr"), "address", "J");
	return id;
}

static mpg123_handle *get(JNIEnv *env, jobject internal)
{
	return internal == NULL ? NULL : (mpg123_handle *) (intptr_t) (*env)->GetLongField(env, internal, address(env));
}

static void tag(JNIEnv *env, jobject codec, const char *key, const char *value)
{
	jmethodID m;

	if (value == NULL || *value == '\0' || (*env)->ExceptionCheck(env))
		return;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, codec), "callbackstr", "(Ljava/lang/String;Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallVoidMethod(env, codec, m, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

static const char *text(mpg123_string *s)
{
	return s == NULL ? NULL : s->p;
}

static void tags(JNIEnv *env, jobject codec, mpg123_handle *mh)
{
	mpg123_id3v1 *v1;
	mpg123_id3v2 *v2;

	if (!(mpg123_meta_check(mh) & MPG123_NEW_ID3) || mpg123_id3(mh, &v1, &v2) != MPG123_OK || v2 == NULL)
		return;
	tag(env, codec, "ARTIST", text(v2->artist));
	tag(env, codec, "TITLE", text(v2->title));
	tag(env, codec, "ALBUM", text(v2->album));
	tag(env, codec, "YEAR", text(v2->year));
	tag(env, codec, "GENRE", text(v2->genre));
	tag(env, codec, "COMMENT", text(v2->comment));
}

JNIEXPORT jobject JNICALL Java_org_tortator_audio_codec_MP3Codec_openCodec0(JNIEnv *env, jobject codec, jint rate, jint channels)
{
	mpg123_handle *mh = mpg123_new(NULL, NULL);
	jobject internal;

	if (mh == NULL || mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0) != MPG123_OK
	    || mpg123_format_none(mh) != MPG123_OK
	    || mpg123_format(mh, rate, channels == 1 ? MPG123_MONO : MPG123_STEREO, MPG123_ENC_SIGNED_16) != MPG123_OK
	    || mpg123_open_feed(mh) != MPG123_OK) {
		throw_io(env, mh == NULL ? "no mp3 decoder" : mpg123_strerror(mh));
		mpg123_delete(mh);
		return NULL;
	}
	internal = (*env)->AllocObject(env, (*env)->FindClass(env, "kaffe/util/Ptr"));
	if (internal == NULL)
		mpg123_delete(mh);
	else
		(*env)->SetLongField(env, internal, address(env), (jlong) (intptr_t) mh);
	return internal;
}

JNIEXPORT jint JNICALL Java_org_tortator_audio_codec_MP3Codec_decodeCodec0(JNIEnv *env, jobject codec,
	jbyteArray buf, jint offset, jint len, jobject internal, jbyteArray rawdata, jint rawlen)
{
	mpg123_handle *mh = get(env, internal);
	jbyte *in = NULL;
	unsigned char *out;
	size_t done = 0;
	int err;

	if (mh == NULL) {
		throw_io(env, "codec not open");
		return -1;
	}
	if ((out = malloc(len > 0 ? len : 1)) == NULL) {
		throw_io(env, "out of memory");
		return -1;
	}
	if (rawdata != NULL && rawlen > 0 && (in = (*env)->GetByteArrayElements(env, rawdata, NULL)) == NULL) {
		free(out);
		return -1;
	}
	err = mpg123_decode(mh, (unsigned char *) in, in ? rawlen : 0, out, len, &done);
	while (err == MPG123_NEW_FORMAT && done == 0)
		err = mpg123_decode(mh, NULL, 0, out, len, &done);
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, rawdata, in, JNI_ABORT);
	if (err == MPG123_ERR)
		throw_io(env, mpg123_strerror(mh));
	else {
		(*env)->SetByteArrayRegion(env, buf, offset, done, (jbyte *) out);
		tags(env, codec, mh);
	}
	free(out);
	return done > 0 ? (jint) done : in != NULL ? 0 : -1;
}

JNIEXPORT void JNICALL Java_org_tortator_audio_codec_MP3Codec_closeCodec0(JNIEnv *env, jobject codec, jobject internal)
{
	mpg123_handle *mh = get(env, internal);

	if (mh != NULL) {
		mpg123_delete(mh);
		(*env)->SetLongField(env, internal, address(env), 0);
	}
}
