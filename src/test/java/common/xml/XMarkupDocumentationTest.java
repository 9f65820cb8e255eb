/*
 * Declares a two-type markup, a survey holding a list of questions, and compares the generated
 * documentation with the exact expected text. The config maps List to the pattern "List of %s",
 * which names the child list by its element type. The optional lang attribute gets "Optional."
 * before its description, and a type with neither attributes nor children shows (none) for both.
 */
package common.xml;

import static org.junit.Assert.assertEquals;

import common.xml.XMarkupDocumentation.RecognizedDocumentationClass;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/** Documentation of a markup's tags. */
public class XMarkupDocumentationTest {

	@XType(value = "survey", desc = "A survey")
	static class Survey {
		@XAttr(desc = "Its name")
		String name;
		/**
		 * The tag name lang comes from value. The name attribute above has no value and appears
		 * under its field name.
		 */
		@XAttr(value = "lang", desc = "Language")
		@XOptional
		String language;
		@XChild(desc = "The questions")
		List<Question> questions;
	}

	@XType(value = "question", desc = "One question")
	static class Question {
	}

	@Test
	public void documentationListsTagsAttributesAndChildren() {
		final XMarkup<Survey> markup = XMarkup.forClass(Survey.class).include(Question.class);
		String doc = new XMarkupDocumentation(new XMarkupDocumentation.XMarkupDocumentationConfig() {
			@Override
			public XMarkup<?> getMarkup() {
				return markup;
			}

			@Override
			public Collection<RecognizedDocumentationClass> getRecognizedClasses() {
				return Arrays.asList(new RecognizedDocumentationClass(List.class, "List of %s"));
			}
		}).generateDocumentation();
		assertEquals("Node id:      question\nType:         Question\nDescription:  One question\n"
				+ "Attributes:  (none)\nChildren:    (none)\n\n\n"
				+ "Node id:      survey\nType:         Survey\nDescription:  A survey\n"
				+ "Attributes:  \n    - name:   Its name\n    - lang:   Optional. Language\n"
				+ "Children:    \n    - List of Question:   The questions\n\n\n", doc);
	}
}
