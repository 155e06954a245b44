// Example driver shim: the publication side, sending the application's changes (a command file) to the engine.
package standin.shim;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.w3c.dom.Document;

/**
 * Publisher options: command-file (XDS commands in application names, sent once per version of the
 * file; the version sent is kept in publisher-state), query-class (application class the shim then
 * looks up in the directory).
 */
class ExamplePublisher implements PublicationShim
{
	private final ExampleShim shim;
	private final Object lock = new Object();
	private boolean stopped;
	private String file, queryClass, published;

	ExamplePublisher(ExampleShim shim)
	{
		this.shim = shim;
	}

	public XmlDocument init(XmlDocument input)
	{
		Document d = input.getDocument();
		file = ExampleShim.option(d, "publisher-options", "command-file", null);
		queryClass = ExampleShim.option(d, "publisher-options", "query-class", null);
		published = ExampleShim.option(d, "publisher-state", "published", "");
		return ExampleShim.status("success", null);
	}

	public XmlDocument start(XmlCommandProcessor processor)
	{
		try {
			File f = file == null ? null : new File(file);
			String version = f == null ? "" : f.getName() + "@" + f.lastModified();
			if (f != null && f.exists() && !version.equals(published)) {
				byte[] cmds = Files.readAllBytes(f.toPath());
				System.out.println("APP: publishing " + f);
				// the application's own copy changes first, then the directory is told
				shim.store.execute(new XmlDocument(cmds).getDocument());
				XmlDocument r = processor.execute(new XmlDocument(cmds), shim.store);
				System.out.println("APP: engine answered " + (r == null ? null : r.getDocumentString()));
				published = version;
			}
			if (queryClass != null) {
				XmlDocument q = new XmlDocument("<nds dtdversion=\"1.0\"><input><query class-name=\"" + queryClass
					+ "\" scope=\"subtree\" event-id=\"example-query\"><search-class class-name=\"" + queryClass
					+ "\"/><read-attr attr-name=\"lastName\"/><read-attr attr-name=\"email\"/></query></input></nds>");
				XmlDocument r = processor.execute(q, shim.store);
				System.out.println("APP: directory holds " + (r == null ? null : r.getDocumentString()));
			}
		} catch (IOException e) {
			return ExampleShim.status("error", "cannot read " + file + ": " + e);
		}
		synchronized (lock) {
			while (!stopped)
				try {
					lock.wait();
				} catch (InterruptedException e) {
					break;
				}
		}
		System.out.println("APP: publisher stopped");
		return ExampleShim.status("success", null);
	}

	void stop()
	{
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
	}

	String state()
	{
		return "<publisher-state><published>" + AppStore.esc(published == null ? "" : published) + "</published></publisher-state>";
	}
}
