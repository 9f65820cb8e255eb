/*
 * Searches the domestic RT properties of a country, and optionally a state, for a query at the
 * start of a word of name, street or city, and renders one name-sorted page of matches as HTML
 * through a template. The result carries the HTML and the counts before and after paging, so a
 * caller can tell whether further pages exist.
 */
package wellavik.web.ajax.st;

import common.IHasName;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import rtserver.pub.RTLoaderConnector;
import rtserver.pub.RTProperty;

import wellavik.pub.ctx.Template;
import wellavik.pub.rt.RTProvider;
import wellavik.pub.spec.RTPropertyPrefixSearch;
import wellavik.st.StRenderer;

import tiny.CollUtils;
import tiny.Compare;
import tiny.Empty;

/** Hotel prefix search over the domestic RivalTracker properties. */
public class RtAjaxTask {
	/**
	 * With 35 matches and offset 20, the page holds matches 20 to 29.
	 */
	private static final int PAGE_SIZE = 10;

	public static class PrefixSearchHtmlResult {
		private final String html;
		private final int propertiesMatched, propertiesReturned, queryOffset;

		public PrefixSearchHtmlResult(String html, int propertiesMatched, int propertiesReturned, int queryOffset) {
			this.html = html;
			this.propertiesMatched = propertiesMatched;
			this.propertiesReturned = propertiesReturned;
			this.queryOffset = queryOffset;
		}

		public String getHtml() {
			return html;
		}

		public int getPropertiesMatched() {
			return propertiesMatched;
		}

		public int getPropertiesReturned() {
			return propertiesReturned;
		}
	}

	/**
	 * The properties of the country (and state, when given) with a word of name, street or city starting with
	 * the query, by name; the page of at most PAGE_SIZE from queryOffset rendered by the template
	 * (attributes formKey and properties.{id,name,street,city,checked}, the selected one checked).
	 */
	public static PrefixSearchHtmlResult getPropertyResultsAsHTML(String templateName, Integer countryId, Integer stateId, String query, Integer selectedId, int queryOffset) {
		// The lookbehind only lets a match start where no letter or digit comes before it, so
		// "inn" finds "Grand Inn" and "Inner Court" but not "Berlinn"; quoting makes regex
		// characters literal, and a blank query matches every property.
		Pattern prefix = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(query.trim()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		List<RTProperty> matched = Empty.list();
		for (RTProperty p : RTProvider.get(RTLoaderConnector.RTSource.DOMESTIC).getRTProperties().values()) {
			// The state filters only when a state id is given.
			if (Compare.equals(countryId, p.getCountryId()) && (stateId == null || stateId.equals(p.getStateId()))
					&& prefix.matcher(p.getName() + " " + p.getStreet() + " " + p.getCity()).find())
				matched.add(p);
		}
		// Sorting before paging keeps the offsets pointing at the same entries from call to call.
		matched = CollUtils.sortedCopy(matched, IHasName.NAME_COMPARATOR);
		// Both ends are clamped: 25 matches at offset 20 give 5 entries, at offset 30 none.
		List<RTProperty> page = matched.subList(Math.min(queryOffset, matched.size()), Math.min(queryOffset + PAGE_SIZE, matched.size()));

		Template t = StRenderer.baseRenderer().makeBlock(templateName);
		t.setAttribute("formKey", RTPropertyPrefixSearch.PROPERTY_ID_NO_JS_FORM_FIELD_NAME);
		// One entry is set per property, in name order; the texts are HTML-escaped, while the id
		// and checked flag go in as they are.
		for (RTProperty p : page) {
			t.setAttributes("properties.{id,name,street,city,checked}", p.getId(), escape(p.getName()), escape(p.getStreet()), escape(p.getCity()),
					Compare.equals(selectedId, p.getId()));
		}
		// The matched count is the total before paging, so with 25 matches at offset 20 this gives
		// 25 and 5.
		return new PrefixSearchHtmlResult(t.toString(), matched.size(), page.size(), queryOffset);
	}

	private static String escape(String s) {
		return StringEscapeUtils.escapeHtml(s);
	}
}
