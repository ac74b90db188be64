package org.tortator.core.dom;

import org.w3c.dom.Node;

/**
 * What a node calls when an event it names (href, action, onclick, ...) happens.
 */
public interface Callback {
	void invoke(Node source, Object payload);
}
