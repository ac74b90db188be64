/*
 * pluginplayer.c - the JNI glue of org.tortator.display.dom.plugin.PluginPlayer: a Netscape
 * plugin (NPAPI) host.
 *
 * open0 loads the plugin library named and makes an instance of it; setBounds0 gives it an X
 * window of its own at the screen bounds given; start0 opens a stream of the source and shows
 * the window, write0 hands the stream its data, stop0 ends the stream and hides the window;
 * close0 destroys the instance and unloads the library. handleEvent0 passes the
 * component's pen and key events on as X events. The handle is a kaffe.util.Ptr.
 */

#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "npapi.h"

struct player {
	void *lib;
	NP_ShutdownFunc shutdown;
	NPPluginFuncs funcs;
	NPP_t npp;
	NPStream stream;
	int streaming;
	uint32_t offset;
	Display *dpy;
	Window win;
	NPWindow window;
	NPSetWindowCallbackStruct ws;
	jobject peer; /* the PluginPlayer */
};

static JavaVM *vm;

/* NPN_Status: the plugin's word reaches PluginPlayer.statusUpdate. */
static void status(NPP npp, const char *message)
{
	struct player *p = npp->ndata;
	JNIEnv *env;
	jmethodID m;

	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_4) != JNI_OK)
		return;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->peer), "statusUpdate", "(Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallVoidMethod(env, p->peer, m, (*env)->NewStringUTF(env, message));
}

static void *memalloc(uint32_t size)
{
	return malloc(size);
}

static NPError getvalue(NPP npp, int variable, void *value)
{
	struct player *p = npp->ndata;

	if (variable != NPNVxDisplay || p->dpy == NULL)
		return NPERR_GENERIC_ERROR;
	*(Display **) value = p->dpy;
	return NPERR_NO_ERROR;
}

static NPNetscapeFuncs browser = {
	sizeof(NPNetscapeFuncs), NPVERS_HAS_STREAMOUTPUT,
	.status = status, .memalloc = memalloc, .memfree = free, .getvalue = getvalue
};

static jfieldID address(JNIEnv *env)
{
	static jfieldID id;

	/* looked up once: the field stays while the class does */
	if (id == NULL)
		id = (*env)->GetFieldID(env, (*env)->FindClass(env, "kaffe/util/Ptr"), "address", "J");
	return id;
}

static struct player *get(JNIEnv *env, jobject nd)
{
	return nd == NULL ? NULL : (struct player *) (intptr_t) (*env)->GetLongField(env, nd, address(env));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_4;
}

JNIEXPORT jobject JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_open0(JNIEnv *env, jobject self, jobject pl, jstring jlib)
{
	const char *lib = (*env)->GetStringUTFChars(env, jlib, NULL);
	struct player *p = calloc(1, sizeof *p);
	NP_InitializeFunc init;
	jobject nd;

	if (lib == NULL || p == NULL)
		goto fail;
	p->lib = dlopen(lib, RTLD_NOW | RTLD_LOCAL);
	init = p->lib == NULL ? NULL : (NP_InitializeFunc) dlsym(p->lib, "NP_Initialize");
	p->shutdown = p->lib == NULL ? NULL : (NP_ShutdownFunc) dlsym(p->lib, "NP_Shutdown");
	p->funcs.size = sizeof p->funcs;
	if (init == NULL || init(&browser, &p->funcs) != NPERR_NO_ERROR) {
		fprintf(stderr, "PluginPlayer: no plugin in %s: %s\n", lib, p->lib ? "NP_Initialize failed" : dlerror());
		goto fail;
	}
	p->npp.ndata = p;
	p->peer = (*env)->NewGlobalRef(env, pl);
	if (p->funcs.newp((NPMIMEType) "", &p->npp, NP_EMBED, 0, NULL, NULL, NULL) != NPERR_NO_ERROR) {
		fprintf(stderr, "PluginPlayer: %s made no instance\n", lib);
		(*env)->DeleteGlobalRef(env, p->peer);
		if (p->shutdown)
			p->shutdown();
		goto fail;
	}
	(*env)->ReleaseStringUTFChars(env, jlib, lib);
	nd = (*env)->AllocObject(env, (*env)->FindClass(env, "kaffe/util/Ptr"));
	if (nd != NULL)
		(*env)->SetLongField(env, nd, address(env), (jlong) (intptr_t) p);
	return nd;
fail:
	if (lib != NULL)
		(*env)->ReleaseStringUTFChars(env, jlib, lib);
	if (p != NULL && p->lib != NULL)
		dlclose(p->lib);
	free(p);
	return NULL;
}

JNIEXPORT void JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_setBounds0(JNIEnv *env, jobject self, jobject nd, jint x, jint y, jint w, jint h)
{
	struct player *p = get(env, nd);
	XSetWindowAttributes a;
	int screen;

	if (p == NULL || w <= 0 || h <= 0)
		return;
	if (p->dpy == NULL) {
		if ((p->dpy = XOpenDisplay(NULL)) == NULL)
			return;
		screen = DefaultScreen(p->dpy);
		a.override_redirect = True;
		a.background_pixel = BlackPixel(p->dpy, screen);
		p->win = XCreateWindow(p->dpy, RootWindow(p->dpy, screen), x, y, w, h, 0, CopyFromParent,
			InputOutput, CopyFromParent, CWOverrideRedirect | CWBackPixel, &a);
		p->ws.display = p->dpy;
		p->ws.visual = DefaultVisual(p->dpy, screen);
		p->ws.colormap = DefaultColormap(p->dpy, screen);
		p->ws.depth = DefaultDepth(p->dpy, screen);
		p->window.window = (void *) p->win;
		p->window.ws_info = &p->ws;
		p->window.type = NPWindowTypeWindow;
	} else
		XMoveResizeWindow(p->dpy, p->win, x, y, w, h);
	if (p->streaming)
		XMapRaised(p->dpy, p->win);
	XSync(p->dpy, False);
	p->window.width = w;
	p->window.height = h;
	p->window.clipRect.right = w;
	p->window.clipRect.bottom = h;
	p->funcs.setwindow(&p->npp, &p->window);
}

static void end_stream(struct player *p)
{
	if (p->streaming) {
		p->streaming = 0;
		p->funcs.destroystream(&p->npp, &p->stream, NPRES_USER_BREAK);
		free((char *) p->stream.url);
	}
}

JNIEXPORT jboolean JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_start0(JNIEnv *env, jobject self, jobject nd, jstring source, jboolean data)
{
	struct player *p = get(env, nd);
	const char *url;
	uint16_t stype = NP_NORMAL;

	if (p == NULL || (url = (*env)->GetStringUTFChars(env, source, NULL)) == NULL)
		return JNI_FALSE;
	end_stream(p);
	memset(&p->stream, 0, sizeof p->stream);
	p->stream.ndata = p;
	p->stream.url = strdup(url);
	(*env)->ReleaseStringUTFChars(env, source, url);
	p->offset = 0;
	if (p->funcs.newstream(&p->npp, (NPMIMEType) "", &p->stream, 0, &stype) != NPERR_NO_ERROR) {
		free((char *) p->stream.url);
		return JNI_FALSE;
	}
	p->streaming = 1;
	if (p->dpy != NULL)
		XMapRaised(p->dpy, p->win);
	return stype == NP_NORMAL;
}

JNIEXPORT jint JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_write0(JNIEnv *env, jobject self, jobject nd, jbyteArray bb, jint off, jint len)
{
	struct player *p = get(env, nd);
	char *buf;
	int32_t done = 0, ready, n;

	if (p == NULL || !p->streaming || (buf = malloc(len > 0 ? len : 1)) == NULL)
		return -1;
	(*env)->GetByteArrayRegion(env, bb, off, len, (jbyte *) buf);
	if ((*env)->ExceptionCheck(env)) {
		free(buf);
		return -1;
	}
	while (done < len) {
		ready = p->funcs.writeready(&p->npp, &p->stream);
		if (ready <= 0)
			break;
		n = p->funcs.write(&p->npp, &p->stream, p->offset, ready < len - done ? ready : len - done, buf + done);
		if (n < 0) {
			end_stream(p);
			free(buf);
			return -1;
		}
		done += n;
		p->offset += n;
	}
	free(buf);
	return done;
}

JNIEXPORT jint JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_handleEvent0(JNIEnv *env, jobject self, jobject nd, jint id, jint x, jint y)
{
	struct player *p = get(env, nd);
	XEvent ev;

	if (p == NULL || p->dpy == NULL || p->funcs.event == NULL)
		return 0;
	memset(&ev, 0, sizeof ev);
	switch (id) {
	case 401: /* KEY_PRESSED: x is the key code */
	case 402:
		ev.type = id == 401 ? KeyPress : KeyRelease;
		ev.xkey.keycode = x;
		break;
	case 501: /* MOUSE_PRESSED */
	case 502:
		ev.type = id == 501 ? ButtonPress : ButtonRelease;
		ev.xbutton.button = Button1;
		ev.xbutton.x = x;
		ev.xbutton.y = y;
		break;
	case 503: /* MOUSE_MOVED, MOUSE_DRAGGED */
	case 506:
		ev.type = MotionNotify;
		ev.xmotion.x = x;
		ev.xmotion.y = y;
		break;
	default:
		return 0;
	}
	ev.xany.display = p->dpy;
	ev.xany.window = p->win;
	return p->funcs.event(&p->npp, &ev);
}

JNIEXPORT void JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_stop0(JNIEnv *env, jobject self, jobject nd)
{
	struct player *p = get(env, nd);

	if (p == NULL)
		return;
	end_stream(p);
	if (p->dpy != NULL) {
		XUnmapWindow(p->dpy, p->win);
		XSync(p->dpy, False);
	}
}

JNIEXPORT void JNICALL Java_org_tortator_display_dom_plugin_PluginPlayer_close0(JNIEnv *env, jobject self, jobject nd)
{
	struct player *p = get(env, nd);

	if (p == NULL)
		return;
	end_stream(p);
	p->funcs.destroy(&p->npp, NULL);
	if (p->shutdown)
		p->shutdown();
	dlclose(p->lib);
	if (p->dpy != NULL) {
		XDestroyWindow(p->dpy, p->win);
		XCloseDisplay(p->dpy);
	}
	(*env)->DeleteGlobalRef(env, p->peer);
	free(p);
	(*env)->SetLongField(env, nd, address(env), 0);
}
