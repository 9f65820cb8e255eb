/*
 * Builds a plain-text reference for every class the markup knows, one block per class, sorted by
 * the class's XType id. For each class it reflectively walks the class and its superclasses and
 * collects fields annotated as attributes or children. A field counts as required unless it also
 * carries XOptional. Child types are described by first searching the type, its interfaces and its
 * superclasses for a class registered in the recognized map, then filling that class's text
 * pattern with the recursively described type arguments. Wildcards and type variables always print
 * as "?".
 */
package common.xml;

import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XOptional;
import common.xml.tag.XType;

import tiny.CollUtils;
import tiny.Empty;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Generates documentation for an XML tag spec.
 */
public class XMarkupDocumentation {

	private final XMarkup<?> markup;
	/**
	 * Keyed by the class each entry describes; a later entry for the same class replaces an
	 * earlier one.
	 */
	private final Map<Class<?>, RecognizedDocumentationClass> recognizedClasses;

	/**
	 * Pairs a class with a String.format pattern whose %s slots receive the descriptions of the
	 * type's actual arguments, in declaration order.
	 */
	public static class RecognizedDocumentationClass {
		private final Class<?> clazz;
		private final String text;
		
		public RecognizedDocumentationClass(Class<?> clazz) {
			this(clazz, clazz.getSimpleName());
		}
		public RecognizedDocumentationClass(Class<?> clazz, String text) {
			this.clazz = clazz;
			this.text = text;
		}
		/**
		 * For example, the text "List of %s" with params ["Item"] gives "List of Item". Extra
		 * arguments are ignored by String.format, while a pattern with more slots than arguments
		 * throws.
		 */
		protected String printName(List<String> typeparams) {
			return String.format(text, typeparams.toArray());
		}
		
	}
	
	/**
	 * One documented field: its generic type, its attribute name (null for children), its
	 * description and whether it is required.
	 */
	private static class Var {
		private final Type type;
		private String name;
		private String desc;
		private boolean required;
		public Var(Type type, String name, String desc, boolean required) {
			super();
			this.type = type;
			this.name = name;
			this.desc = desc;
			this.required = required;
		}
	}

	public static interface XMarkupDocumentationConfig {
		public XMarkup<?> getMarkup();
		Collection<RecognizedDocumentationClass> getRecognizedClasses();
	}
	
	public XMarkupDocumentation(XMarkupDocumentationConfig config) {
		this.markup = config.getMarkup();
		this.recognizedClasses = Empty.hashMap();
		for (RecognizedDocumentationClass recClazz : config.getRecognizedClasses()) {
			recognizedClasses.put(recClazz.clazz, recClazz);
		}
	}
	
	public String generateDocumentation() {
		// Every class returned by the markup must carry XType, since the comparator dereferences
		// the annotation without a check.
		List<Class<?>> sortedClasses = CollUtils.sortedCopy(markup.getAllClassesInMarkup(), new Comparator<Class<?>>() {
			@Override
			public int compare(Class<?> c1, Class<?> c2) {
				return c1.getAnnotation(XType.class).value().compareTo(c2.getAnnotation(XType.class).value());
			}
		});
		
		StringBuilder sb = Empty.sb();
		for (Class<?> c : sortedClasses) {
			sb.append(generateDocForClass(c)).append("\n\n");
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private String generateDocForClass(Class<?> targetClazz) {
		StringBuilder sb = Empty.sb();
	
		XType block = targetClazz.getAnnotation(XType.class);			
		sb.append("Node id:      ").append(block.value()).append("\n");
		sb.append("Type:         ").append(describeType(targetClazz)).append("\n");
		sb.append("Description:  ").append(block.desc()).append("\n");

		Collection<Var> attrs = Empty.list();
		Collection<Var> children = Empty.list();
		// Subclass fields are collected before inherited ones, because the walk goes upward until
		// getSuperclass returns null.
		for (Class<?> clazz = targetClazz; clazz != null; clazz = clazz.getSuperclass()) {
			for (Field f : clazz.getDeclaredFields()) {
				XAttr attr = f.getAnnotation(XAttr.class);
				XOptional optional = f.getAnnotation(XOptional.class);
				
				final XChild child = f.getAnnotation(XChild.class);
				
				if (attr != null) {
					// An empty XAttr value falls back to the Java field name. The field is
					// required when no XOptional annotation is present.
					attrs.add(new Var(f.getGenericType(), "".equals(attr.value()) ? f.getName() : attr.value(), attr.desc(), optional == null));
				}
				if (child != null) {
					// Children are documented by their type rather than by a name. A field
					// carrying both annotations appears in both lists.
					children.add(new Var(f.getGenericType(), null, child.desc(), optional == null));
				}
				
			}
		}
		// "(none)" follows the heading only when the list is empty; otherwise the heading stands
		// alone and indented entries follow.
		sb.append("Attributes:  ").append(attrs.isEmpty() ? "(none)" : "").append("\n");
		for (Var attr : attrs) {
			sb.append("    - ").append(attr.name).append(":   ")
			.append(!attr.required ? "Optional. " : "")
			.append(attr.desc)
			.append("\n");
		}
		sb.append("Children:    ").append(children.isEmpty() ? "(none)" : "").append("\n");
		for (Var child : children) {
			sb.append("    - ").append(describeType(child.type)).append(":   ")
			.append(!child.required ? "Optional. " : "")
			.append(child.desc)
			.append("\n");
		}
		
		return sb.toString();
	}

	private String describeType(Type type) {
		// Replaces the type with the nearest recognized supertype, so a field declared as a class
		// implementing a recognized generic interface is described through that interface and its
		// actual arguments.
		type = findRecognizedType(type);
		final Class<?> clazz = getClassFromType(type);

		if (clazz.equals(Object.class)) {
			// Unknown XML node
			return "?";
		}
		
		if (recognizedClasses.containsKey(clazz)) {
			// Get parameters to recognized type and descend with each.
			List<String> params = Empty.list();
			// A raw or non-generic recognized class gets an empty argument list, so its pattern
			// should contain no %s.
			if (type instanceof ParameterizedType) {
				ParameterizedType mainptype = (ParameterizedType) type;
				for (Type ptype : mainptype.getActualTypeArguments()) {
					params.add(describeType(ptype));
				}
			}
			
			return recognizedClasses.get(clazz).printName(params);
		} else {
			// Not recognized, so pick the bare class's simple name.
			return clazz.getSimpleName();
		}
	}
	
	/**
	 * Returns the original type when nothing in its hierarchy is recognized, so describeType then
	 * falls back to the simple name.
	 */
	private Type findRecognizedType(Type type) {
		Type recognizedType = findRecognizedTypeOrNullRecursive(type);
		if (recognizedType != null) {
			return recognizedType;
		} else {
			return type;
		}
	}
	
	/**
	 * Search order is the type itself, then each generic interface depth-first in declaration
	 * order, then the generic superclass; the first hit wins. A null superclass, as for Object or
	 * an interface, ends that branch.
	 */
	private Type findRecognizedTypeOrNullRecursive(Type type) {
		if (type == null) {
			return null;
		}
		
		final Class<?> clazz = getClassFromType(type);
		if (recognizedClasses.containsKey(clazz)) {
			return type;
		}
		
		// Check all interfaces super interfaces
		for (Type interType : clazz.getGenericInterfaces()) {
			Type interRecType = findRecognizedTypeOrNullRecursive(interType);
			if (interRecType != null) {
				return interRecType;
			}
		}
		
		// Potentially try with the super class
		Type superType = clazz.getGenericSuperclass();
		Type superRecType = findRecognizedTypeOrNullRecursive(superType);
		if (superRecType != null) {
			return superRecType;
		}
		
		return null;
	}

	/**
	 * Parameterized types reduce to their raw class; wildcards and type variables reduce to
	 * Object, which describeType prints as "?".
	 */
	private Class<?> getClassFromType(Type type) {
		Class<?> clazz;
		if (type instanceof ParameterizedType) {
			clazz = (Class<?>) ((ParameterizedType) type).getRawType();
		} else if (type instanceof WildcardType) {
			clazz = Object.class;
		} else if (type instanceof TypeVariable) {
			clazz = Object.class;
		} else {			
			clazz = (Class<?>) type;
		}
		return clazz;
	}

}
