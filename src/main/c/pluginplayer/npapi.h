/*
 * npapi.h - the part of the Netscape plugin API (NPAPI, Unix/X11) that the plugin glue and the
 * plugins it loads share: the instance, window and stream records, the tables of functions the
 * browser and the plugin hand each other, and the entry points a plugin library exports.
 */
#ifndef NPAPI_H
#define NPAPI_H

#include <stdint.h>
#include <X11/Xlib.h>

typedef int16_t NPError;
typedef unsigned char NPBool;
typedef char *NPMIMEType;
typedef int16_t NPReason;

#define NPERR_NO_ERROR 0
#define NPERR_GENERIC_ERROR 1
#define NPERR_OUT_OF_MEMORY_ERROR 5

#define NP_EMBED 1
#define NP_NORMAL 1
#define NPRES_USER_BREAK 2

#define NPVERS_HAS_STREAMOUTPUT 8
#define NPNVxDisplay 1

typedef struct _NPP {
	void *pdata; /* the plugin's */
	void *ndata; /* the browser's */
} NPP_t, *NPP;

typedef struct _NPStream {
	void *pdata;
	void *ndata;
	const char *url;
	uint32_t end;
	uint32_t lastmodified;
	void *notifyData;
	const char *headers;
} NPStream;

typedef struct _NPSavedData {
	int32_t len;
	void *buf;
} NPSavedData;

typedef struct _NPRect {
	uint16_t top, left, bottom, right;
} NPRect;

typedef enum { NPWindowTypeWindow = 1, NPWindowTypeDrawable } NPWindowType;

typedef struct {
	int32_t type;
	Display *display;
	Visual *visual;
	Colormap colormap;
	unsigned int depth;
} NPSetWindowCallbackStruct;

typedef struct _NPWindow {
	void *window; /* the X window id */
	int32_t x, y;
	uint32_t width, height;
	NPRect clipRect;
	void *ws_info; /* NPSetWindowCallbackStruct */
	NPWindowType type;
} NPWindow;

typedef XEvent NPEvent;

typedef NPError (*NPP_NewProcPtr)(NPMIMEType, NPP, uint16_t, int16_t, char **, char **, NPSavedData *);
typedef NPError (*NPP_DestroyProcPtr)(NPP, NPSavedData **);
typedef NPError (*NPP_SetWindowProcPtr)(NPP, NPWindow *);
typedef NPError (*NPP_NewStreamProcPtr)(NPP, NPMIMEType, NPStream *, NPBool, uint16_t *);
typedef NPError (*NPP_DestroyStreamProcPtr)(NPP, NPStream *, NPReason);
typedef void (*NPP_StreamAsFileProcPtr)(NPP, NPStream *, const char *);
typedef int32_t (*NPP_WriteReadyProcPtr)(NPP, NPStream *);
typedef int32_t (*NPP_WriteProcPtr)(NPP, NPStream *, int32_t, int32_t, void *);
typedef int16_t (*NPP_HandleEventProcPtr)(NPP, void *);

/* What the plugin gives the browser (NP_Initialize fills it). */
typedef struct _NPPluginFuncs {
	uint16_t size;
	uint16_t version;
	NPP_NewProcPtr newp;
	NPP_DestroyProcPtr destroy;
	NPP_SetWindowProcPtr setwindow;
	NPP_NewStreamProcPtr newstream;
	NPP_DestroyStreamProcPtr destroystream;
	NPP_StreamAsFileProcPtr asfile;
	NPP_WriteReadyProcPtr writeready;
	NPP_WriteProcPtr write;
	void *print;
	NPP_HandleEventProcPtr event;
	void *urlnotify;
	void *javaClass;
	void *getvalue;
	void *setvalue;
} NPPluginFuncs;

/* What the browser gives the plugin; members it does not offer are NULL. */
typedef struct _NPNetscapeFuncs {
	uint16_t size;
	uint16_t version;
	void *geturl;
	void *posturl;
	void *requestread;
	void *newstream;
	void *write;
	void *destroystream;
	void (*status)(NPP, const char *);
	void *uagent;
	void *(*memalloc)(uint32_t);
	void (*memfree)(void *);
	void *memflush;
	void *reloadplugins;
	void *getJavaEnv;
	void *getJavaPeer;
	void *geturlnotify;
	void *posturlnotify;
	NPError (*getvalue)(NPP, int, void *);
	void *setvalue;
} NPNetscapeFuncs;

/* The entry points of a plugin library. */
typedef NPError (*NP_InitializeFunc)(NPNetscapeFuncs *, NPPluginFuncs *);
typedef NPError (*NP_ShutdownFunc)(void);

#endif
