/* Host stand-in: the C interface between the host's native-shim bridge (nativeshim.c) and a native
   driver shim, lib<name>.so named by DirXML-NativeModule (for example shim/loopback.c). */
#ifndef NATIVESHIM_H
#define NATIVESHIM_H

#include <stdlib.h>
#include <string.h>

/* A document is a tree of nodes under an NS_DOC root; all strings are UTF-8. */
enum { NS_DOC, NS_ELEM, NS_TEXT, NS_COMMENT, NS_PI, NS_NOTATION, NS_ENTITY };

typedef struct ns_attr { char *name, *type, *value; } ns_attr;

typedef struct ns_node {
	int kind;
	char *name;		/* element name, PI target, notation or entity name */
	char *text;		/* text, comment, PI data; public id of a notation or entity */
	char *sys, *notation;	/* system id of a notation or entity; notation of an entity */
	ns_attr *attrs;
	int nattrs;
	struct ns_node *parent, *first, *last, *next;
} ns_node;

/* What the host offers a shim. qp / cp are the handles the host gave sub_execute / pub_start;
   the answer is a new tree for the caller to free (NULL if the engine threw). */
typedef struct ns_host {
	ns_node *(*query)(void *qp, const ns_node *query);	/* the engine's XmlQueryProcessor */
	ns_node *(*execute)(void *cp, const ns_node *doc);	/* the engine's XmlCommandProcessor; it
								   may query back through ns_shim.query */
} ns_host;

/* What a shim exports through `const ns_shim *native_shim(void)`. Trees passed in stay the
   caller's (NULL when the engine passed none); trees returned become the host's (NULL = none). */
typedef struct ns_shim {
	void *(*create)(const ns_host *host);
	void (*destroy)(void *shim);
	ns_node *(*init)(void *shim, const ns_node *params);
	ns_node *(*get_schema)(void *shim, const ns_node *params);
	ns_node *(*shutdown)(void *shim, const ns_node *doc);
	ns_node *(*sub_init)(void *shim, const ns_node *params);
	ns_node *(*sub_execute)(void *shim, const ns_node *doc, void *qp);
	ns_node *(*pub_init)(void *shim, const ns_node *params);
	ns_node *(*pub_start)(void *shim, void *cp);	/* returns only after shutdown */
	ns_node *(*query)(void *shim, const ns_node *query);
} ns_shim;

#define NS_ENTRY "native_shim"

static inline char *ns_dup(const char *s)
{
	return s ? strdup(s) : NULL;
}

/* A new node, appended to parent when there is one. */
static inline ns_node *ns_add(ns_node *parent, int kind, const char *name, const char *text)
{
	ns_node *n = calloc(1, sizeof *n);
	n->kind = kind;
	n->name = ns_dup(name);
	n->text = ns_dup(text);
	if ((n->parent = parent) != NULL) {
		if (parent->last)
			parent->last->next = n;
		else
			parent->first = n;
		parent->last = n;
	}
	return n;
}

static inline void ns_set_attr(ns_node *e, const char *name, const char *type, const char *value)
{
	e->attrs = realloc(e->attrs, (e->nattrs + 1) * sizeof *e->attrs);
	e->attrs[e->nattrs].name = ns_dup(name);
	e->attrs[e->nattrs].type = ns_dup(type ? type : "CDATA");
	e->attrs[e->nattrs++].value = ns_dup(value);
}

static inline const char *ns_get_attr(const ns_node *e, const char *name)
{
	for (int i = 0; i < e->nattrs; i++)
		if (!strcmp(e->attrs[i].name, name))
			return e->attrs[i].value;
	return NULL;
}

/* The first child element of n named name (any element when name is NULL). */
static inline ns_node *ns_child(const ns_node *n, const char *name)
{
	for (ns_node *c = n ? n->first : NULL; c; c = c->next)
		if (c->kind == NS_ELEM && (!name || !strcmp(c->name, name)))
			return c;
	return NULL;
}

/* Frees n and everything under it (n should be a root or detached). */
static inline void ns_free(ns_node *n)
{
	if (!n)
		return;
	for (ns_node *c = n->first, *nx; c; c = nx) {
		nx = c->next;
		ns_free(c);
	}
	for (int i = 0; i < n->nattrs; i++) {
		free(n->attrs[i].name);
		free(n->attrs[i].type);
		free(n->attrs[i].value);
	}
	free(n->attrs);
	free(n->name);
	free(n->text);
	free(n->sys);
	free(n->notation);
	free(n);
}

#endif
