/* Host stand-in: a small native driver shim (libloopbackshim.so, DirXML-NativeModule "loopbackshim")
   that answers every command itself: each add it is sent gets an add-association back. */
#include <pthread.h>
#include "../nativeshim.h"

typedef struct lb {
	const ns_host *host;
	pthread_mutex_t mu;
	pthread_cond_t cv;
	int stopped;
} lb;

/* <nds dtdversion="1.0"><output/></nds>; *out receives the output element. */
static ns_node *out_doc(ns_node **out)
{
	ns_node *doc = ns_add(NULL, NS_DOC, NULL, NULL), *nds = ns_add(doc, NS_ELEM, "nds", NULL);
	ns_set_attr(nds, "dtdversion", NULL, "1.0");
	*out = ns_add(nds, NS_ELEM, "output", NULL);
	return doc;
}

static void status(ns_node *out, const char *eventId)
{
	ns_node *s = ns_add(out, NS_ELEM, "status", NULL);
	ns_set_attr(s, "level", NULL, "success");
	if (eventId)
		ns_set_attr(s, "event-id", NULL, eventId);
}

static ns_node *success(void)
{
	ns_node *out, *doc = out_doc(&out);
	status(out, NULL);
	return doc;
}

static void *create(const ns_host *host)
{
	lb *s = calloc(1, sizeof *s);
	s->host = host;
	pthread_mutex_init(&s->mu, NULL);
	pthread_cond_init(&s->cv, NULL);
	return s;
}

static void destroy(void *shim)
{
	lb *s = shim;
	pthread_cond_destroy(&s->cv);
	pthread_mutex_destroy(&s->mu);
	free(s);
}

static ns_node *init(void *shim, const ns_node *params)
{
	return success();
}

static ns_node *get_schema(void *shim, const ns_node *params)
{
	static const char *attrs[] = { "CN", "Surname", "Given Name", "Full Name", "Telephone Number",
		"Internet EMail Address", "Description", NULL };
	ns_node *out, *doc = out_doc(&out), *def = ns_add(out, NS_ELEM, "schema-def", NULL);
	ns_node *cls = ns_add(def, NS_ELEM, "class-def", NULL);
	ns_set_attr(def, "application-name", NULL, "Loopback");
	ns_set_attr(def, "hierarchical", NULL, "false");
	ns_set_attr(cls, "class-name", NULL, "User");
	ns_set_attr(cls, "container", NULL, "false");
	for (int i = 0; attrs[i]; i++) {
		ns_node *a = ns_add(cls, NS_ELEM, "attr-def", NULL);
		ns_set_attr(a, "attr-name", NULL, attrs[i]);
		ns_set_attr(a, "type", NULL, "string");
		ns_set_attr(a, "naming", NULL, i ? "false" : "true");
		ns_set_attr(a, "required", NULL, i ? "false" : "true");
	}
	status(out, NULL);
	return doc;
}

/* Ends the publisher's wait. */
static ns_node *shutdown(void *shim, const ns_node *doc)
{
	lb *s = shim;
	pthread_mutex_lock(&s->mu);
	s->stopped = 1;
	pthread_cond_broadcast(&s->cv);
	pthread_mutex_unlock(&s->mu);
	return success();
}

/* Each command in <input> succeeds; an add is associated under its source DN. A query finds nothing. */
static ns_node *sub_execute(void *shim, const ns_node *doc, void *qp)
{
	ns_node *out, *res = out_doc(&out);
	for (ns_node *c = ns_child(ns_child(ns_child(doc, "nds"), "input"), NULL); c; c = c->next) {
		const char *eid, *dn, *id;
		if (c->kind != NS_ELEM)
			continue;
		eid = ns_get_attr(c, "event-id");
		if (!strcmp(c->name, "add") && (dn = ns_get_attr(c, "src-dn"))) {
			ns_node *a = ns_add(out, NS_ELEM, "add-association", NULL);
			ns_set_attr(a, "dest-dn", NULL, dn);
			if ((id = ns_get_attr(c, "src-entry-id")))
				ns_set_attr(a, "dest-entry-id", NULL, id);
			if (eid)
				ns_set_attr(a, "event-id", NULL, eid);
			ns_add(a, NS_TEXT, NULL, dn);
		}
		status(out, eid);
	}
	return res;
}

/* Nothing happens in the application, so the publisher only waits for shutdown. */
static ns_node *pub_start(void *shim, void *cp)
{
	lb *s = shim;
	pthread_mutex_lock(&s->mu);
	while (!s->stopped)
		pthread_cond_wait(&s->cv, &s->mu);
	pthread_mutex_unlock(&s->mu);
	return success();
}

static ns_node *query(void *shim, const ns_node *q)
{
	return sub_execute(shim, q, NULL);
}

static const ns_shim ops = { create, destroy, init, get_schema, shutdown, init, sub_execute, init, pub_start, query };

const ns_shim *native_shim(void)
{
	return &ops;
}
