/*
 * Stands in for the device's kernel interface: libdevice, the native half of the
 * org.tortator.device classes. It changes nothing of the machine it runs on. It keeps the
 * backlight level, the volume, the sound format, the clock and the host and domain names it is
 * given and answers them back (the names start as this machine's); when $DEVICE_STATE names a
 * folder, each value set is also written to a file of that name there. halt0 ends the process.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int volume = 100;
static char hostname[256], domainname[256];

static void keep(const char *name, const char *format, ...)
{
	const char *dir = getenv("DEVICE_STATE");
	char path[4096];
	FILE *f;
	va_list args;

	if (dir == NULL || snprintf(path, sizeof path, "%s/%s", dir, name) >= (int) sizeof path)
		return;
	if ((f = fopen(path, "w")) == NULL)
		return;
	va_start(args, format);
	vfprintf(f, format, args);
	va_end(args);
	fputc('\n', f);
	fclose(f);
}

static jstring getName(JNIEnv *env, char *name, int (*machines)(char *, size_t))
{
	if (name[0] == 0)
		machines(name, sizeof hostname - 1);
	return (*env)->NewStringUTF(env, name);
}

static jboolean setName(JNIEnv *env, jstring value, char *name, const char *file)
{
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);

	if (s == NULL)
		return JNI_FALSE;
	snprintf(name, sizeof hostname, "%s", s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	keep(file, "%s", name);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_tortator_device_LinuxAudio_init0(JNIEnv *env, jclass c)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_org_tortator_device_LinuxAudio_getVolume(JNIEnv *env, jobject o)
{
	return volume;
}

JNIEXPORT void JNICALL Java_org_tortator_device_LinuxAudio_setVolume0(JNIEnv *env, jobject o, jobject fd, jint percent)
{
	volume = percent;
	keep("volume", "%d", percent);
}

JNIEXPORT jboolean JNICALL Java_org_tortator_device_LinuxAudio_setFormat0(JNIEnv *env, jobject o, jobject fd, jint bits,
	jint channels, jint rate)
{
	keep("format", "%d %d %d", bits, channels, rate);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_tortator_device_LinuxPower_setBacklight0(JNIEnv *env, jobject o, jint level)
{
	keep("backlight", "%d", level);
}

JNIEXPORT void JNICALL Java_org_tortator_device_LinuxPower_halt0(JNIEnv *env, jobject o)
{
	exit(0);
}

JNIEXPORT jboolean JNICALL Java_org_tortator_device_LinuxSystem_setTimeMillis0(JNIEnv *env, jobject o, jlong millis)
{
	keep("clock", "%lld", (long long) millis);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_org_tortator_device_LinuxNetwork_getHostname0(JNIEnv *env, jobject o)
{
	return getName(env, hostname, gethostname);
}

JNIEXPORT jboolean JNICALL Java_org_tortator_device_LinuxNetwork_setHostname0(JNIEnv *env, jobject o, jstring name)
{
	return setName(env, name, hostname, "hostname");
}

JNIEXPORT jstring JNICALL Java_org_tortator_device_LinuxNetwork_getDomainname0(JNIEnv *env, jobject o)
{
	return getName(env, domainname, getdomainname);
}

JNIEXPORT jboolean JNICALL Java_org_tortator_device_LinuxNetwork_setDomainname0(JNIEnv *env, jobject o, jstring name)
{
	return setName(env, name, domainname, "domainname");
}
