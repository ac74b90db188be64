/*
 * Stand-in for the device's flash plugin (libswfplayer.sox, installed as libswfplayer.so), since
 * no flash player is to be had: a Netscape plugin that takes the stream, tells the browser how
 * much it took, and shows an empty grey area in its window.
 */

#include <stdio.h>

#include "npapi.h"

static NPNetscapeFuncs *browser;

static NPError np_new(NPMIMEType type, NPP npp, uint16_t mode, int16_t argc, char **argn, char **argv, NPSavedData *saved)
{
	return NPERR_NO_ERROR;
}

static NPError np_destroy(NPP npp, NPSavedData **saved)
{
	return NPERR_NO_ERROR;
}

static NPError np_setwindow(NPP npp, NPWindow *window)
{
	NPSetWindowCallbackStruct *ws = window->ws_info;
	Window win = (Window) window->window;
	XColor grey, exact;

	XAllocNamedColor(ws->display, ws->colormap, "grey", &grey, &exact);
	XSetWindowBackground(ws->display, win, grey.pixel);
	XClearWindow(ws->display, win);
	XFlush(ws->display);
	return NPERR_NO_ERROR;
}

static NPError np_newstream(NPP npp, NPMIMEType type, NPStream *stream, NPBool seekable, uint16_t *stype)
{
	*stype = NP_NORMAL;
	return NPERR_NO_ERROR;
}

static NPError np_destroystream(NPP npp, NPStream *stream, NPReason reason)
{
	return NPERR_NO_ERROR;
}

static int32_t np_writeready(NPP npp, NPStream *stream)
{
	return 65536;
}

static int32_t np_write(NPP npp, NPStream *stream, int32_t offset, int32_t len, void *buf)
{
	char message[64];

	snprintf(message, sizeof message, "swfplayer: %ld bytes", (long) offset + len);
	browser->status(npp, message);
	return len;
}

NPError NP_Initialize(NPNetscapeFuncs *b, NPPluginFuncs *funcs)
{
	browser = b;
	funcs->newp = np_new;
	funcs->destroy = np_destroy;
	funcs->setwindow = np_setwindow;
	funcs->newstream = np_newstream;
	funcs->destroystream = np_destroystream;
	funcs->writeready = np_writeready;
	funcs->write = np_write;
	return NPERR_NO_ERROR;
}

NPError NP_Shutdown(void)
{
	return NPERR_NO_ERROR;
}
