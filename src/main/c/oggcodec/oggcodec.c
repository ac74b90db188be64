/*
 * oggcodec.c - the JNI glue of org.tortator.audio.codec.OggCodec over libvorbisfile.
 *
 * openCodec0 opens an Ogg Vorbis stream that vorbisfile reads through the codec's
 * readDownstream (which fills its rawdata); readCodec0 gives signed 16-bit little-endian PCM,
 * -1 at the end of the stream. The handle is a kaffe.util.Ptr.
 */

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <vorbis/vorbisfile.h>

struct ogg {
	OggVorbis_File vf;
	JNIEnv *env; /* of the call in progress */
	jobject codec;
};

static jfieldID address, rawdata;
static jmethodID readDownstream;

static void throw_io(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static struct ogg *get(JNIEnv *env, jobject codec, jobject internal)
{
	struct ogg *o = internal == NULL ? NULL : (struct ogg *) (intptr_t) (*env)->GetLongField(env, internal, address);

	if (o != NULL) {
		o->env = env;
		o->codec = codec;
	}
	return o;
}

/* vorbisfile's read: asks the codec for the next bytes of its input stream. */
static size_t read_raw(void *ptr, size_t size, size_t nmemb, void *source)
{
	struct ogg *o = source;
	JNIEnv *env = o->env;
	jbyteArray raw;
	jint n;

	if ((*env)->ExceptionCheck(env))
		return 0;
	n = (*env)->CallIntMethod(env, o->codec, readDownstream, (jint) (size * nmemb));
	if (n <= 0 || (*env)->ExceptionCheck(env))
		return 0;
	if ((size_t) n > size * nmemb)
		n = size * nmemb;
	raw = (*env)->GetObjectField(env, o->codec, rawdata);
	(*env)->GetByteArrayRegion(env, raw, 0, n, ptr);
	(*env)->DeleteLocalRef(env, raw);
	return n;
}

JNIEXPORT void JNICALL Java_org_tortator_audio_codec_OggCodec_init0(JNIEnv *env, jclass cls)
{
	address = (*env)->GetFieldID(env, (*env)->FindClass(env, "kaffe/util/Ptr"), "address", "J");
	rawdata = (*env)->GetFieldID(env, cls, "rawdata", "[B");
	readDownstream = (*env)->GetMethodID(env, cls, "readDownstream", "(I)I");
}

JNIEXPORT jobject JNICALL Java_org_tortator_audio_codec_OggCodec_openCodec0(JNIEnv *env, jobject codec)
{
	ov_callbacks callbacks = { read_raw, NULL, NULL, NULL };
	struct ogg *o = calloc(1, sizeof *o);
	jobject internal;

	if (o == NULL) {
		throw_io(env, "out of memory");
		return NULL;
	}
	o->env = env;
	o->codec = codec;
	if (ov_open_callbacks(o, &o->vf, NULL, 0, callbacks) != 0) {
		free(o);
		if (!(*env)->ExceptionCheck(env))
			throw_io(env, "not an Ogg Vorbis stream");
		return NULL;
	}
	internal = (*env)->AllocObject(env, (*env)->FindClass(env, "kaffe/util/Ptr"));
	if (internal == NULL) {
		ov_clear(&o->vf);
		free(o);
	} else
		(*env)->SetLongField(env, internal, address, (jlong) (intptr_t) o);
	return internal;
}

JNIEXPORT jint JNICALL Java_org_tortator_audio_codec_OggCodec_readCodec0(JNIEnv *env, jobject codec,
	jbyteArray data, jint offset, jint len, jobject internal)
{
	struct ogg *o = get(env, codec, internal);
	char *out;
	int section;
	long n;

	if (o == NULL) {
		throw_io(env, "codec not open");
		return -1;
	}
	if ((out = malloc(len > 0 ? len : 1)) == NULL) {
		throw_io(env, "out of memory");
		return -1;
	}
	do
		n = ov_read(&o->vf, out, len, 0, 2, 1, &section);
	while (n == OV_HOLE);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, data, offset, n, (jbyte *) out);
	else if (n < 0 && !(*env)->ExceptionCheck(env))
		throw_io(env, "bad Ogg Vorbis data");
	free(out);
	return n > 0 ? n : -1;
}

JNIEXPORT void JNICALL Java_org_tortator_audio_codec_OggCodec_closeCodec0(JNIEnv *env, jobject codec, jobject internal)
{
	struct ogg *o = get(env, codec, internal);

	if (o != NULL) {
		ov_clear(&o->vf);
		free(o);
		(*env)->SetLongField(env, internal, address, 0);
	}
}
