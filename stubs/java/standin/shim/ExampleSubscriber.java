// Example driver shim: the subscription side, applying the engine's commands to the application store.
package standin.shim;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

/** Subscriber options: add-only (true: modify, delete, rename and move are refused with a warning). */
class ExampleSubscriber implements SubscriptionShim
{
	private final ExampleShim shim;
	private boolean addOnly;

	ExampleSubscriber(ExampleShim shim)
	{
		this.shim = shim;
	}

	public XmlDocument init(XmlDocument input)
	{
		addOnly = Boolean.parseBoolean(ExampleShim.option(input.getDocument(), "subscriber-options", "add-only", "false"));
		return ExampleShim.status("success", null);
	}

	public XmlDocument execute(XmlDocument input, XmlQueryProcessor query)
	{
		ExampleShim.tracer.trace("subscriber received");
		ExampleShim.tracer.trace(input);
		if (addOnly)
			for (org.w3c.dom.Element c : AppStore.kids(AppStore.first(input.getDocument().getDocumentElement(), "input"), null))
				if (!c.getNodeName().equals("add") && !c.getNodeName().equals("query"))
					return ExampleShim.status("warning", "add-only: " + c.getNodeName() + " ignored");
		XmlDocument out = new XmlDocument(shim.store.execute(input.getDocument()));
		ExampleShim.tracer.trace(out);
		return out;
	}
}
