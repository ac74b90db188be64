/*
 * html.c - the JNI glue of org.tortator.content.text.html over libxml2.
 *
 * parse0 reads a whole HTML page from a java.io.InputStream, parses it with
 * libxml2's lenient HTML parser (the page's own charset, else UTF-8) and
 * writes it to a java.io.OutputStream as a well-formed XHTML document in
 * UTF-8: no XML declaration, no DOCTYPE, the root element html in the XHTML
 * namespace, entities written as characters.
 */

#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#include <libxml/parser.h>
#include <libxml/parserInternals.h>
#include <libxml/HTMLparser.h>
#include <libxml/tree.h>
#include <libxml/xmlsave.h>

#define CHUNK 8192
#define XHTML_NS "http://www.w3.org/1999/xhtml"

/* Where the serialiser's output goes: a Java OutputStream. */
struct sink {
	JNIEnv *env;
	jobject out;
	jmethodID write;
	jbyteArray chunk;
};

static void throw_new(JNIEnv *env, const char *name, const char *msg)
{
	jclass cls = (*env)->FindClass(env, name);
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static void throw_io(JNIEnv *env, const char *msg)
{
	throw_new(env, "java/io/IOException", msg);
}

/* Reads the stream until -1 into a malloc'd buffer; NULL with an exception pending on failure. */
static char *read_all(JNIEnv *env, jobject in, int *lenp)
{
	jclass cls;
	jmethodID read;
	jbyteArray chunk;
	char *buf = NULL, *p;
	size_t len = 0, cap = 0;
	jint n;

	cls = (*env)->FindClass(env, "java/io/InputStream");
	if (cls == NULL)
		return NULL;
	read = (*env)->GetMethodID(env, cls, "read", "([B)I");
	if (read == NULL)
		return NULL;
	chunk = (*env)->NewByteArray(env, CHUNK);
	if (chunk == NULL)
		return NULL;
	for (;;) {
		n = (*env)->CallIntMethod(env, in, read, chunk);
		if ((*env)->ExceptionCheck(env))
			goto fail;
		if (n < 0)
			break;
		if (n > CHUNK) {
			throw_io(env, "bad read count");
			goto fail;
		}
		if (len + n > INT_MAX) {
			throw_io(env, "page too large");
			goto fail;
		}
		if (len + n > cap) {
			cap = cap ? cap * 2 : 4 * CHUNK;
			if (cap > INT_MAX)
				cap = INT_MAX;
			p = realloc(buf, cap);
			if (p == NULL) {
				throw_new(env, "java/lang/OutOfMemoryError", "html page");
				goto fail;
			}
			buf = p;
		}
		(*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) (buf + len));
		len += n;
	}
	(*env)->DeleteLocalRef(env, chunk);
	if (buf == NULL && (buf = malloc(1)) == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "html page");
		return NULL;
	}
	*lenp = (int) len;
	return buf;
fail:
	(*env)->DeleteLocalRef(env, chunk);
	free(buf);
	return NULL;
}

/*
 * xmlOutputWriteCallback: hands the bytes to OutputStream.write(byte[],int,int).
 * Once write has thrown, the rest is skipped and the exception left pending.
 */
static int write_out(void *ctx, const char *data, int len)
{
	struct sink *s = ctx;
	JNIEnv *env = s->env;
	int done = 0, n;

	while (done < len && !(*env)->ExceptionCheck(env)) {
		n = len - done < CHUNK ? len - done : CHUNK;
		(*env)->SetByteArrayRegion(env, s->chunk, 0, n, (const jbyte *) (data + done));
		(*env)->CallVoidMethod(env, s->out, s->write, s->chunk, 0, n);
		done += n;
	}
	return len;
}

static int close_out(void *ctx)
{
	(void) ctx;
	return 0;
}

static int ncname(const xmlChar *name)
{
	return name != NULL && xmlValidateNCName(name, 0) == 0;
}

/* Whether an ancestor-or-self declares the prefix with an xmlns:prefix attribute. */
static int bound(xmlNodePtr node, const xmlChar *prefix)
{
	xmlChar *qname = xmlStrncatNew(BAD_CAST "xmlns:", prefix, -1);
	xmlAttrPtr decl = NULL;

	for (; qname != NULL && node != NULL && node->type == XML_ELEMENT_NODE; node = node->parent)
		if ((decl = xmlHasProp(node, qname)) != NULL)
			break;
	xmlFree(qname);
	return decl != NULL && decl->children != NULL &&
		decl->children->content != NULL && decl->children->content[0] != 0;
}

/* Whether an element or attribute name is a QName whose prefix is xml or bound. */
static int qname_ok(xmlNodePtr node, const xmlChar *name)
{
	const xmlChar *colon = xmlStrchr(name, ':');
	xmlChar *prefix;
	int ok;

	if (colon == NULL)
		return ncname(name);
	if (!ncname(colon + 1))
		return 0;
	prefix = xmlStrndup(name, colon - name);
	ok = ncname(prefix) && !xmlStrEqual(prefix, BAD_CAST "xmlns") &&
		(xmlStrEqual(prefix, BAD_CAST "xml") || bound(node, prefix));
	xmlFree(prefix);
	return ok;
}

static int attr_ok(xmlNodePtr node, xmlAttrPtr attr)
{
	const xmlChar *name = attr->name;

	if (xmlStrEqual(name, BAD_CAST "xmlns"))
		return 1;
	if (xmlStrncmp(name, BAD_CAST "xmlns:", 6) == 0)
		return ncname(name + 6) && !xmlStrEqual(name + 6, BAD_CAST "xml") &&
			!xmlStrEqual(name + 6, BAD_CAST "xmlns") && bound(node, name + 6);
	return qname_ok(node, name);
}

/* Whether a comment can be written as XML: no "--" inside, no "-" at the end. */
static int comment_ok(const xmlChar *c)
{
	return c == NULL || (xmlStrstr(c, BAD_CAST "--") == NULL &&
		(c[0] == 0 || c[xmlStrlen(c) - 1] != '-'));
}

/* Drops from a text node the characters that XML 1.0 does not allow. */
static void clean_text(xmlNodePtr text)
{
	const xmlChar *p = text->content;
	xmlChar *copy, *q;
	int len, c;

	if (p == NULL)
		return;
	for (; *p != 0; p += len) {
		len = 4;
		c = xmlGetUTF8Char(p, &len);
		if (c < 0 || !IS_CHAR(c))
			break;
	}
	if (*p == 0)
		return;
	copy = q = xmlStrdup(text->content);
	if (copy == NULL)
		return;
	for (p = text->content; *p != 0; p += len) {
		len = 4;
		c = xmlGetUTF8Char(p, &len);
		if (c < 0) {
			len = 1;
			continue;
		}
		if (IS_CHAR(c)) {
			memcpy(q, p, len);
			q += len;
		}
	}
	*q = 0;
	xmlNodeSetContent(text, copy);
	xmlFree(copy);
}

/* Puts the children of an element in its place and frees it; returns the first child. */
static xmlNodePtr unwrap(xmlNodePtr node)
{
	xmlNodePtr first = node->children, last = node->last, child;

	for (child = first; child != NULL; child = child->next)
		child->parent = node->parent;
	if (first != NULL) {
		first->prev = node->prev;
		last->next = node->next;
		if (node->prev != NULL)
			node->prev->next = first;
		else
			node->parent->children = first;
		if (node->next != NULL)
			node->next->prev = last;
		else
			node->parent->last = last;
		node->children = node->last = NULL;
		node->prev = node->next = NULL;
		node->parent = NULL;
	}
	xmlUnlinkNode(node);
	xmlFreeNode(node);
	return first;
}

/* The node after this one and its subtree, or NULL at the end of the document. */
static xmlNodePtr following(xmlNodePtr node)
{
	while (node != NULL && node->next == NULL)
		node = node->parent;
	return node != NULL ? node->next : NULL;
}

/*
 * Makes the tree writable as namespace-well-formed XML: drops the DOCTYPE,
 * processing instructions, comments that XML cannot hold, attributes whose
 * names are no QName with a declared prefix and characters XML forbids in
 * attribute values; an element with such a name is replaced by its children.
 * The root html element goes in the XHTML namespace.
 */
static void to_xhtml(xmlDocPtr doc, xmlNodePtr root)
{
	xmlDtdPtr dtd = xmlGetIntSubset(doc);
	xmlNodePtr node, next, child;
	xmlAttrPtr attr, nattr;
	xmlNsPtr ns;

	if (dtd != NULL) {
		xmlUnlinkNode((xmlNodePtr) dtd);
		xmlFreeDtd(dtd);
	}
	/* The page's own xmlns is a plain attribute to the HTML parser. */
	while ((attr = xmlHasProp(root, BAD_CAST "xmlns")) != NULL)
		xmlRemoveProp(attr);
	for (node = doc->children; node != NULL; node = next) {
		if (node->type == XML_ELEMENT_NODE) {
			for (attr = node->properties; attr != NULL; attr = nattr) {
				nattr = attr->next;
				if (!attr_ok(node, attr))
					xmlRemoveProp(attr);
				else
					for (child = attr->children; child != NULL; child = child->next)
						clean_text(child);
			}
			if (node != root && !qname_ok(node, node->name)) {
				next = following(node);
				if ((child = unwrap(node)) != NULL)
					next = child;
				continue;
			}
		} else if (node->type == XML_PI_NODE ||
				(node->type == XML_COMMENT_NODE && !comment_ok(node->content))) {
			next = following(node);
			xmlUnlinkNode(node);
			xmlFreeNode(node);
			continue;
		}
		next = node->children != NULL ? node->children : following(node);
	}
	ns = xmlNewNs(root, BAD_CAST XHTML_NS, NULL);
	xmlSetNs(root, ns);
}

JNIEXPORT void JNICALL
Java_org_tortator_content_text_html_init0(JNIEnv *env, jclass cls)
{
	(void) env;
	(void) cls;
	xmlInitParser();
}

JNIEXPORT void JNICALL
Java_org_tortator_content_text_html_parse0(JNIEnv *env, jclass cls,
		jobject in, jobject out)
{
	struct sink s;
	jclass ocls;
	xmlSaveCtxtPtr save;
	xmlDocPtr doc = NULL;
	xmlNodePtr root;
	char *buf;
	int len, ret;

	(void) cls;
	if (in == NULL || out == NULL) {
		throw_io(env, "no stream");
		return;
	}
	buf = read_all(env, in, &len);
	if (buf == NULL)
		return;
	if (len > 0)
		doc = htmlReadMemory(buf, len, NULL, NULL,
				HTML_PARSE_RECOVER | HTML_PARSE_NOERROR |
				HTML_PARSE_NOWARNING | HTML_PARSE_NONET);
	free(buf);
	root = doc != NULL ? xmlDocGetRootElement(doc) : NULL;
	if (root == NULL) {
		xmlFreeDoc(doc);
		throw_io(env, "nothing could be parsed");
		return;
	}
	to_xhtml(doc, root);

	s.env = env;
	s.out = out;
	s.chunk = NULL;
	ocls = (*env)->FindClass(env, "java/io/OutputStream");
	s.write = ocls != NULL ? (*env)->GetMethodID(env, ocls, "write", "([BII)V") : NULL;
	if (s.write != NULL)
		s.chunk = (*env)->NewByteArray(env, CHUNK);
	if (s.chunk == NULL) {
		xmlFreeDoc(doc);
		return;
	}
	save = xmlSaveToIO(write_out, close_out, &s, "UTF-8",
			XML_SAVE_NO_DECL | XML_SAVE_AS_XML);
	ret = -1;
	if (save != NULL) {
		ret = xmlSaveDoc(save, doc);
		if (xmlSaveClose(save) < 0)
			ret = -1;
	}
	xmlFreeDoc(doc);
	(*env)->DeleteLocalRef(env, s.chunk);
	if (ret < 0 && !(*env)->ExceptionCheck(env))
		throw_io(env, "cannot write the page");
}
