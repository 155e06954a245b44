// Example driver shim standing in for a connected application (an HR list kept in a delimited file).
package standin.shim;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Driver options (DirXML-ShimConfigInfo, driver-options): store-file (the application's delimited
 * file), multi-value-separator, application-name. The driver state counts the starts.
 */
public class ExampleShim implements DriverShim
{
	static final Trace tracer = new Trace("Example Shim");

	private static final String SCHEMA =
		"<nds dtdversion=\"1.0\"><output><schema-def hierarchical=\"true\" application-name=\"Example HR\">"
		+ "<class-def class-name=\"person\" container=\"false\">"
		+ attr("login", "false", "true", "true") + attr("firstName", "false", "false", "false")
		+ attr("lastName", "false", "false", "true") + attr("fullName", "false", "false", "false")
		+ attr("phone", "true", "false", "false") + attr("email", "true", "false", "false")
		+ attr("notes", "true", "false", "false") + attr("disabled", "false", "false", "false")
		+ "</class-def></schema-def><status level=\"success\"/></output></nds>";

	AppStore store;
	private int starts;
	private final ExampleSubscriber subscriber = new ExampleSubscriber(this);
	private final ExamplePublisher publisher = new ExamplePublisher(this);

	private static String attr(String name, String multi, String naming, String required)
	{
		return "<attr-def attr-name=\"" + name + "\" type=\"string\" case-sensitive=\"false\" multi-valued=\"" + multi
			+ "\" naming=\"" + naming + "\" read-only=\"false\" required=\"" + required + "\"/>";
	}

	public XmlDocument getSchema(XmlDocument input)
	{
		System.out.println("APP: schema requested");
		return new XmlDocument(SCHEMA);
	}

	public XmlDocument init(XmlDocument input)
	{
		Document d = input.getDocument();
		tracer.trace("init");
		tracer.trace(input);
		String file = option(d, "driver-options", "store-file", "example-app.csv");
		String count = option(d, "driver-state", "starts", "0");
		starts = Integer.parseInt(count) + 1;
		System.out.println("APP: " + option(d, "driver-options", "application-name", "application") + " started (start "
			+ starts + "), store " + file + ", login " + option(d, "authentication-info", "user", "-"));
		try {
			store = new AppStore(new File(file), option(d, "driver-options", "multi-value-separator", "|"));
		} catch (IOException e) {
			return status("fatal", "cannot read the application store " + file + ": " + e);
		}
		return status("success", null);
	}

	public PublicationShim getPublicationShim()
	{
		return publisher;
	}

	public SubscriptionShim getSubscriptionShim()
	{
		return subscriber;
	}

	public XmlDocument shutdown(XmlDocument input)
	{
		System.out.println("APP: shutdown");
		publisher.stop();
		return new XmlDocument("<nds dtdversion=\"1.0\"><output><driver-state><starts>" + starts + "</starts></driver-state>"
			+ publisher.state() + "<status level=\"success\"/></output></nds>");
	}

	/** Text of element name inside the first element section of d, dflt if absent or empty. */
	static String option(Document d, String section, String name, String dflt)
	{
		NodeList l = d == null ? null : d.getElementsByTagName(section);
		Element s = l == null || l.getLength() == 0 ? null : (Element) l.item(0);
		String v = AppStore.text(AppStore.first(s, name));
		return v.length() == 0 ? dflt : v;
	}

	static XmlDocument status(String level, String msg)
	{
		return new XmlDocument("<nds dtdversion=\"1.0\"><output><status level=\"" + level + "\">"
			+ (msg == null ? "" : AppStore.esc(msg)) + "</status></output></nds>");
	}
}
