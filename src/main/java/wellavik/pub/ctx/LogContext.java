/*
 * Declares string fields for the logged host and agent values.
 */
package wellavik.pub.ctx;

import wellavik.pub.spec.StringField;

public interface LogContext {

	StringField HOST = new StringField("m__log_host");
	StringField AGENT = new StringField("m__log_agent");
}
