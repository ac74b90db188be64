package gateway;

import org.tortator.core.packages.InstallScript;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.soap.server.ISimpleSoapServer;
import org.tortator.soap.server.SimpleSoapServer;

/**
 * Registers the stand-ins of the mail and chat gateways with the SOAP server, under the URNs
 * that the e-mail and chat room applications call.
 */
public class Gateways implements InstallScript {
	public void postInstall() {
		ISimpleSoapServer server = (ISimpleSoapServer) ServiceLocator.findImplementor(ISimpleSoapServer.INTERFACE);
		if (server == null) {
			server = new SimpleSoapServer();
			ServiceLocator.registerService((IService) server);
		}
		MailGateway mail = new MailGateway();
		server.registerService(MailGateway.SEND, mail);
		server.registerService(MailGateway.GET, mail);
		server.registerService(MailGateway.DELETE, mail);
		server.registerService(ChatGateway.URN, new ChatGateway());
	}

	public void preUninstall() {
	}
}
