/*
 * canna.c - the JNI glue of org.tortator.input.canna.Canna over Debian's libcanna.
 *
 * Kana-kanji conversion runs in a context of the Canna server that
 * RkInitialize reaches (CANNAHOST, else the local server's socket);
 * romaji-kana and hiragana-katakana conversion run in the library alone.
 * Every text is EUC-JP.
 */

#include <canna/RK.h>

#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Not declared by RK.h, but exported by libcanna. */
struct RkRxDic *RkOpenRoma(char *);
int RkCvtRoma(struct RkRxDic *, unsigned char *, int, unsigned char *, int, int);

#define ROMA_TABLE "/usr/share/canna/default.cbp"
#define KANJI_MAX 8192

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_org_tortator_input_canna_Canna_##name

static int initialized;
static struct RkRxDic *roma;

/* The bytes of a Java array as a NUL-terminated malloc'd string. */
static unsigned char *bytes(JNIEnv *env, jbyteArray a, int *len)
{
	unsigned char *s;

	*len = (*env)->GetArrayLength(env, a);
	s = malloc(*len + 1);
	if (s == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) s);
	s[*len] = 0;
	return s;
}

static jbyteArray array(JNIEnv *env, const unsigned char *s, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len < 0 ? 0 : len);

	if (a != NULL && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) s);
	return a;
}

/* The romaji as hiragana, and as katakana too when kata is set. */
static jbyteArray fromRoma(JNIEnv *env, jbyteArray src, int kata)
{
	unsigned char *in, *out, *k;
	int len, n = 0;
	jbyteArray r;

	if (roma == NULL)
		roma = RkOpenRoma(ROMA_TABLE);
	in = bytes(env, src, &len);
	out = malloc(len * 4 + 16);
	k = malloc(len * 4 + 16);
	if (roma != NULL && in != NULL && out != NULL && k != NULL) {
		n = RkCvtRoma(roma, out, len * 4 + 16, in, len, RK_FLUSH | RK_SOKON);
		if (kata)
			n = RkCvtKana(k, len * 4 + 16, out, n);
	}
	r = array(env, kata ? k : out, n);
	free(in);
	free(out);
	free(k);
	return r;
}

NATIVE(jboolean, init)(JNIEnv *env, jclass cls)
{
	if (!initialized)
		initialized = RkInitialize("") == 0;
	return initialized ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jint, newContext)(JNIEnv *env, jclass cls)
{
	return RkCreateContext();
}

NATIVE(void, closeContext)(JNIEnv *env, jclass cls, jint cx)
{
	if (cx > 0) {
		RkEndBun(cx, 0);
		RkCloseContext(cx);
	}
}

NATIVE(jboolean, loadDict)(JNIEnv *env, jclass cls, jint cx, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int r;

	if (s == NULL)
		return JNI_FALSE;
	r = RkMountDic(cx, (char *) s, 0);
	(*env)->ReleaseStringUTFChars(env, name, s);
	return r == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Converts the hiragana into clauses; returns their count, the first clause current. */
NATIVE(jint, setWord)(JNIEnv *env, jclass cls, jint cx, jbyteArray word)
{
	int len, n;
	unsigned char *s = bytes(env, word, &len);

	if (s == NULL)
		return -1;
	RkEndBun(cx, 0);
	n = RkBgnBun(cx, (char *) s, len, RK_KFER);
	free(s);
	return n;
}

/* The candidates of the current clause, each ended by a zero byte but the last. */
NATIVE(jbyteArray, getCandidates0)(JNIEnv *env, jclass cls, jint cx)
{
	unsigned char buf[KANJI_MAX];
	int i, n = RkGetKanjiList(cx, buf, sizeof buf), len = 0;

	for (i = 0; i < n; i++)
		len += strlen((char *) buf + len) + 1;
	return array(env, buf, len - 1);
}

NATIVE(jint, nextClause)(JNIEnv *env, jclass cls, jint cx)
{
	return RkRight(cx);
}

NATIVE(jint, previousClause)(JNIEnv *env, jclass cls, jint cx)
{
	return RkLeft(cx);
}

NATIVE(jbyteArray, romaToHira0)(JNIEnv *env, jclass cls, jbyteArray src)
{
	return fromRoma(env, src, 0);
}

NATIVE(jbyteArray, romaToKata0)(JNIEnv *env, jclass cls, jbyteArray src)
{
	return fromRoma(env, src, 1);
}

NATIVE(jbyteArray, hiraToKata0)(JNIEnv *env, jclass cls, jbyteArray src)
{
	int len, n = 0;
	unsigned char *in = bytes(env, src, &len), *out = malloc(len * 2 + 16);
	jbyteArray r;

	if (in != NULL && out != NULL)
		n = RkCvtKana(out, len * 2 + 16, in, len);
	r = array(env, out, n);
	free(in);
	free(out);
	return r;
}
