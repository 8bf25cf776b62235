/*
 * Holds a batch of Apple push requests and an optional status email address, and can cut itself in
 * two for queue handling. The split keeps the email and divides the request list by position. The
 * first half goes to one new payload and the rest to another. The request objects themselves are
 * shared with the source list, not copied.
 */
package de.jaldavo.firemergency.push.data.apns;

import de.jaldavo.firemergency.push.interfaces.IQueueSplittableRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class APNSPayload implements IQueueSplittableRequest {

	private String emailForStatus;
	private List<SimpleAPNSPushRequest> requests = new ArrayList<>();

	public String getEmailForStatus() {
		return emailForStatus;
	}
	public void setEmailForStatus(String emailForStatus) {
		this.emailForStatus = emailForStatus;
	}

	/**
	 * True only when the email holds a non-whitespace character. Null, empty and blank values all
	 * give false.
	 */
	public boolean isSendMail() {
		return StringUtils.isNotBlank(emailForStatus);
	}

	public List<SimpleAPNSPushRequest> getRequests() {
		return requests;
	}

	public void setRequests(List<SimpleAPNSPushRequest> requests) {
		this.requests = requests;
	}


	/**
	 * The copy carries the email but starts with its own empty request list, which split then
	 * fills.
	 */
	private APNSPayload copy() {
		APNSPayload n = new APNSPayload();
		n.emailForStatus = this.emailForStatus;
		return n;
	}

	@Override
	public List<IQueueSplittableRequest> split() {

		List<IQueueSplittableRequest> retVal = new ArrayList<>();
		APNSPayload splittedOne 	= copy();
		APNSPayload splittetOther 	= copy();

		// Integer division has already floored the value before rounding, so mid is size / 2
		// rounded down. For example, 5 requests give mid 2, so the halves hold 2 and 3. An empty
		// list yields two empty payloads.
		int mid = Math.round(this.requests.size() / 2);

		for (int i = 0; i < this.requests.size(); i++) {
			// add 1st half to splittedOne request
			// add 2nd half to splittedOther
			APNSPayload currentPayload = (i < mid) ? splittedOne : splittetOther;
			SimpleAPNSPushRequest currentPush = this.requests.get(i);
			currentPayload.requests.add(currentPush);
		}

		retVal.add(splittedOne);
		retVal.add(splittetOther);

		return retVal;
	}

	@Override
	public int size() {
		return this.requests.size();
	}

}
