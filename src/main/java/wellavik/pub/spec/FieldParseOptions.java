/*
 * Declares the TypedMap tag that carries alternative-mapping options in a typed options map.
 */
package wellavik.pub.spec;

import common.TypedMap;

import wellavik.pub.ctx.FeedlessURLParameter;

public interface FieldParseOptions {
	public static final TypedMap.TypeTag<FeedlessURLParameter.AlternativeMappingOption> ALTERNATIVE_MAPPING_OPTIONS = TypedMap.tag();
}
