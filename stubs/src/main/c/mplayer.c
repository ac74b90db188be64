/*
 * Stand-in for the device's mplayer plugin (libmplayer.sox, installed as libmplayer.so): a
 * small Netscape plugin that hands the stream to an mplayer program showing the video in the
 * plugin's window. It runs the mplayer beside the plugin library if there is one, else
 * Debian's mplayer from the PATH. The stream goes to its standard input through a thread, so
 * that the browser's writes never wait for the player.
 */

#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#include "npapi.h"

struct instance {
	Window win;
	pid_t pid;
	int fd; /* the player's standard input */
	pthread_t feeder;
	pthread_mutex_t lock;
	pthread_cond_t more;
	char *data; /* written by the browser, not yet by the feeder */
	size_t len;
	int ended;
};

/* Hands the data written to the player, until the stream ends. */
static void *feed(void *arg)
{
	struct instance *in = arg;
	char *data;
	size_t len, done;
	ssize_t n;

	for (;;) {
		pthread_mutex_lock(&in->lock);
		while (in->len == 0 && !in->ended)
			pthread_cond_wait(&in->more, &in->lock);
		data = in->data;
		len = in->len;
		in->data = NULL;
		in->len = 0;
		pthread_mutex_unlock(&in->lock);
		if (len == 0)
			return NULL;
		for (done = 0; done < len && (n = write(in->fd, data + done, len - done)) > 0; done += n)
			;
		free(data);
	}
}

static void stop_player(struct instance *in)
{
	if (in->pid <= 0)
		return;
	kill(in->pid, SIGTERM);
	pthread_mutex_lock(&in->lock);
	in->ended = 1;
	pthread_cond_signal(&in->more);
	pthread_mutex_unlock(&in->lock);
	pthread_join(in->feeder, NULL);
	close(in->fd);
	waitpid(in->pid, NULL, 0);
	free(in->data);
	in->data = NULL;
	in->len = 0;
	in->ended = 0;
	in->pid = 0;
}

static int start_player(struct instance *in)
{
	char program[4096], wid[32];
	Dl_info info;
	int fds[2];

	if (dladdr((void *) start_player, &info) && strrchr(info.dli_fname, '/')) {
		snprintf(program, sizeof program, "%.*s/mplayer",
			(int) (strrchr(info.dli_fname, '/') - info.dli_fname), info.dli_fname);
		if (access(program, X_OK) != 0)
			strcpy(program, "mplayer");
	} else
		strcpy(program, "mplayer");
	snprintf(wid, sizeof wid, "%lu", (unsigned long) in->win);
	if (pipe2(fds, O_CLOEXEC) != 0)
		return -1;
	in->pid = fork();
	if (in->pid == 0) {
		/* the player reads the stream as it comes: lavf finds its format from its first bytes */
		char *argv[] = { program, "-really-quiet", "-noconsolecontrols", "-nolirc", "-demuxer", "lavf",
			"-lavfdopts", "probesize=32768", "-", "-zoom", "-wid", wid, NULL };
		dup2(fds[0], 0);
		if (!in->win)
			argv[9] = NULL;
		execvp(program, argv);
		_exit(127);
	}
	close(fds[0]);
	in->fd = fds[1];
	if (in->pid > 0 && pthread_create(&in->feeder, NULL, feed, in) == 0)
		return 0;
	close(in->fd);
	in->pid = 0;
	return -1;
}

static NPError np_new(NPMIMEType type, NPP npp, uint16_t mode, int16_t argc, char **argn, char **argv, NPSavedData *saved)
{
	struct instance *in = calloc(1, sizeof *in);

	if (in == NULL)
		return NPERR_OUT_OF_MEMORY_ERROR;
	pthread_mutex_init(&in->lock, NULL);
	pthread_cond_init(&in->more, NULL);
	npp->pdata = in;
	return NPERR_NO_ERROR;
}

static NPError np_destroy(NPP npp, NPSavedData **saved)
{
	stop_player(npp->pdata);
	free(npp->pdata);
	return NPERR_NO_ERROR;
}

static NPError np_setwindow(NPP npp, NPWindow *window)
{
	((struct instance *) npp->pdata)->win = (Window) window->window;
	return NPERR_NO_ERROR;
}

static NPError np_newstream(NPP npp, NPMIMEType type, NPStream *stream, NPBool seekable, uint16_t *stype)
{
	*stype = NP_NORMAL;
	return NPERR_NO_ERROR;
}

static NPError np_destroystream(NPP npp, NPStream *stream, NPReason reason)
{
	stop_player(npp->pdata);
	return NPERR_NO_ERROR;
}

static int32_t np_writeready(NPP npp, NPStream *stream)
{
	return 65536;
}

/* The player starts with the first data, in the window given by then. */
static int32_t np_write(NPP npp, NPStream *stream, int32_t offset, int32_t len, void *buf)
{
	struct instance *in = npp->pdata;
	char *data;

	if (in->pid == 0 && start_player(in) != 0)
		return -1;
	pthread_mutex_lock(&in->lock);
	data = realloc(in->data, in->len + len);
	if (data != NULL) {
		memcpy(data + in->len, buf, len);
		in->data = data;
		in->len += len;
		pthread_cond_signal(&in->more);
	}
	pthread_mutex_unlock(&in->lock);
	return data == NULL ? -1 : len;
}

NPError NP_Initialize(NPNetscapeFuncs *browser, NPPluginFuncs *funcs)
{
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
