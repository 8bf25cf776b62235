/*
 * A request whose element count can be read and which can be split into smaller requests of the
 * same kind.
 */
package de.jaldavo.firemergency.push.interfaces;

import java.util.List;

public interface IQueueSplittableRequest {

	public int size();

	public List<IQueueSplittableRequest> split();

}
