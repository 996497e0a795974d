package com.pelvaro.cpbm.subscriber;

import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.ServiceAccountRegisterEvent;
import com.galvedex.event.ServiceUserRegisterEvent;

/**
 * Extends the topic subscriber with callbacks for service user and
 * service account registration and cloud service activation events.
 * AbstractTopicSubscriber implements this interface.
 */
public interface TopicSubscriber22 extends TopicSubscriber {
	/**
	 * Each implementor must handle these three events in addition to every TopicSubscriber
	 * callback, even if only with an empty body.
	 */
	public void receive(ServiceUserRegisterEvent event);
	public void receive(ServiceAccountRegisterEvent event);
	public void receive(CloudServiceActivation event);
}
