/*
 * Checks Reflected.assignableFrom, with the assignment target first and the value type second, on
 * the generic types of this class's own private fields. The fields are never set: getFieldType
 * reads each declared type by name, so the field declarations themselves are the test data. Small
 * nested hierarchies (SupClazz, Clazz, SubClazz for containers and SupParam, Param, SubParam for
 * arguments) give the expected subtype relations.
 */
package common.test;

import common.Reflected;

import java.io.Serializable;
import java.lang.reflect.Type;

import junit.framework.TestCase;

public class ReflectedTest extends TestCase
{
	/**
	 * BlankClass implements this interface and every Clazz-family class descends from BlankClass,
	 * so this field accepts all of them in testBasic.
	 */
	private BlankInterface				blankInterface;

	private IParam<Param>				paramInterface;
	private IParamImpl<Param>			paramInterfaceImpl;

	private BlankClass					blankClazz;

	/**
	 * The same raw Param argument on three container levels, so only the container hierarchy
	 * varies.
	 */
	private SubClazz<Param>				subClazz;
	private Clazz<Param>				normalClazz;
	private SupClazz<Param>				supClazz;

	/**
	 * The same container with three argument levels, so only the argument varies; the arguments
	 * are raw.
	 */
	private Clazz<SubParam>				subParam;
	private Clazz<Param>				normalParam;
	private Clazz<SupParam>				supParam;

	/**
	 * Upper and lower bounded wildcards on each level, checked in testWildcard against the fixed
	 * arguments above.
	 */
	private Clazz<? extends Param>		wildcardExtendsParam;
	private Clazz<? super Param>		wildcardSuperParam;
	private Clazz<? extends SupParam>	wildcardExtendsSupParam;
	private Clazz<? super SubParam>		wildcardSuperSubParam;

	private Clazz<? extends SubParam>	wildcardExtendsSubParam;
	private Clazz<? super SupParam>		wildcardSuperSupParam;

	private DoubleClazz<Param, OtherParam>	normalDouble;
	/**
	 * Once the superclass type variables are resolved, crossDoubleValid and fixedDoubleValid are
	 * both DoubleClazz<Param, OtherParam>, like normalDouble; the invalid ones become
	 * DoubleClazz<OtherParam, Param> and DoubleClazz<Param, Param>.
	 */
	private CrossDouble<OtherParam, Param>	crossDoubleValid;
	private CrossDouble<Param, OtherParam>	crossDoubleInvalid;
	private FixedDouble<OtherParam>			fixedDoubleValid;
	private FixedDouble<Param>				fixedDoubleInvalid;

	/**
	 * Binds C to int[] through its superclass, so a plain class has to resolve to Clazz<int[]>;
	 * the double[] and Object[] variants follow the same pattern.
	 */
	private class IntArraySubclass extends Clazz<int[]>
	{

	}

	private class DoubleArraySubclass extends Clazz<double[]>
	{

	}

	private class ObjectArraySubclass extends Clazz<Object[]>
	{

	}

	/**
	 * Array arguments check that int[] differs from double[] and how array types relate to
	 * Serializable and Cloneable.
	 */
	private Clazz<int[]>				intArray;
	private IntArraySubclass			intArraySub;
	private Clazz<double[]>				doubleArray;
	private DoubleArraySubclass			doubleArraySub;
	private Clazz<Object[]>				objectArray;
	private ObjectArraySubclass			objectArraySub;
	private Clazz<Serializable>			serializableClass;
	private Clazz<Cloneable>			cloneableClass;
	private SubClazz<int[]>				intArraySubDirect;

	/**
	 * Nested wildcard target; each valid and invalid field below changes one piece of it.
	 */
	private Clazz<? extends Param<? super OtherParam<DoubleClazz<Param, OtherParam>>>> complexWildcard1;
	private Clazz<SubParam<? super OtherParam<DoubleClazz<Param, OtherParam>>>> complexValid1;

	private Clazz<Param<? super OtherParam<DoubleClazz<Param, OtherSubParam>>>> complexValid2;
	/**
	 * SupParam is a supertype of Param, so it falls outside the outer ? extends Param bound.
	 */
	private Clazz<SupParam<? super OtherParam<DoubleClazz<Param, OtherParam>>>> complexInvalid1;
	/**
	 * The inner wildcard is ? extends where the target has ? super.
	 */
	private Clazz<SubParam<? extends OtherParam<DoubleClazz<Param, OtherParam>>>> complexInvalid2;
	/**
	 * The second DoubleClazz argument is SubParam instead of OtherParam.
	 */
	private Clazz<Param<? super OtherParam<DoubleClazz<Param, SubParam>>>> complexInvalid3;
	/**
	 * Uses OtherSupParam, which extends BlankClass and not OtherParam.
	 */
	private Clazz<Param<? super OtherParam<DoubleClazz<Param, OtherSupParam>>>> complexInvalid4;

	private interface BlankInterface
	{

	}

	private static class BlankClass implements BlankInterface
	{

	}

	private interface IParam<I>
	{

	}

	private static class IParamImpl<F> implements IParam<F>
	{

	}

	/**
	 * The argument chain is SupParam, Param, SubParam, each passing its type variable up, with
	 * SupParam extending BlankClass; OtherParam branches off SupParam beside Param.
	 */
	private static class Param<P> extends SupParam<P>
	{

	}

	private static class SubParam<Sub> extends Param<Sub>
	{

	}

	private static class OtherParam<OP> extends SupParam<OP>
	{

	}

	private static class OtherSubParam<OSub> extends OtherParam<OSub>
	{

	}

	/**
	 * Outside the SupParam chain: it shares only BlankClass with it.
	 */
	private static class OtherSupParam<OSup> extends BlankClass
	{

	}

	private static class SupParam<Sup> extends BlankClass
	{

	}

	/**
	 * The container chain is SupClazz, Clazz, SubClazz, again passing the variable up, so
	 * SubClazz<int[]> is a Clazz<int[]>.
	 */
	private static class Clazz<C> extends SupClazz<C>
	{

	}

	private static class SubClazz<Sub> extends Clazz<Sub>
	{

	}

	private static class SupClazz<Sup> extends BlankClass
	{

	}

	@SuppressWarnings("unused")
	private static class DoubleClazz<A, B>
	{

	}

	/**
	 * Swaps its arguments when extending DoubleClazz, so CrossDouble<X, Y> is a DoubleClazz<Y, X>.
	 */
	private static class CrossDouble<C, D> extends DoubleClazz<D, C>
	{

	}

	/**
	 * Fixes the first DoubleClazz argument to raw Param and passes E on as the second.
	 */
	private static class FixedDouble<E> extends DoubleClazz<Param, E>
	{

	}

	/**
	 * Looks the field up on getClass(), which is ReflectedTest here, and returns its generic type,
	 * keeping the type arguments and wildcards that getType would erase.
	 */
	private Type getFieldType(String name)
	{
		return Reflected.getDeclaredField(getClass(), name).getGenericType();
	}

	/**
	 * Asserts that a value of the second field's type can be assigned to a field of the first
	 * one's type.
	 */
	private void checkAssignTrue(String msg, String type1, String type2)
	{
		assertTrue(msg, Reflected.assignableFrom(getFieldType(type1), getFieldType(type2)));
	}

	private void checkAssignFalse(String msg, String type1, String type2)
	{
		assertFalse(msg, Reflected.assignableFrom(getFieldType(type1), getFieldType(type2)));
	}

	public void testInterface()
	{
		checkAssignTrue("parameterized interface and impl", "paramInterface", "paramInterfaceImpl");
	}

	public void testEdge() {
		// Object is not assignable to an array
		assertFalse("wildcard extends parameter", Reflected.assignableFrom(getFieldType("intArray"), Object.class));

		// Looks the same, but no, different...
		checkAssignFalse("different typed arrays", "intArray", "doubleArray");

		// These are the same.
		checkAssignTrue("int array and a subclass through parameters", "intArray", "intArraySub");

		// Arrays implement Serializable
		final int[] temp = new int[0];
		// Class objects can be passed directly because Class implements Type; every Java array
		// type implements Serializable and Cloneable.
		assertTrue("int array and extends", Reflected.assignableFrom(Serializable.class, temp.getClass()));

		// SubClazz<int[]> reaches Clazz<int[]> through the container chain with the same argument.
		checkAssignTrue("int array and extends through subclass", "intArray", "intArraySubDirect");

		// It's not 1:1 match here
		checkAssignTrue("Serializable and int[] through params", "serializableClass", "intArray");
		checkAssignTrue("Cloneable and int[] through params", "cloneableClass", "intArray");

		// A complex net of nested wildcards
		checkAssignTrue("Complex wildcards", "complexWildcard1", "complexValid1");
		checkAssignTrue("Complex wildcards", "complexWildcard1", "complexValid2");
		// Each of complexInvalid1 to complexInvalid4 is expected to be rejected for the single
		// change described at its declaration.
		checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid1");
		checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid2");
		checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid3");
		checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid4");
	}

	public void testWildcard()
	{
		// Clazz<? extends Param> takes Param and SubParam arguments but not SupParam; ? super
		// Param takes Param and SupParam but not SubParam.
		checkAssignTrue("wildcard extends parameter", "wildcardExtendsParam", "subParam");
		checkAssignTrue("wildcard extends parameter", "wildcardExtendsParam", "normalParam");
		checkAssignFalse("wildcard extends parameter", "wildcardExtendsParam", "supParam");
		
		checkAssignFalse("wildcard sup parameter", "wildcardSuperParam", "subParam");
		checkAssignTrue("wildcard sup parameter", "wildcardSuperParam", "normalParam");
		checkAssignTrue("wildcard sup parameter", "wildcardSuperParam", "supParam");
		
		checkAssignTrue("wildcard extends sup parameter", "wildcardExtendsSupParam", "subParam");
		checkAssignTrue("wildcard extends sup parameter", "wildcardExtendsSupParam", "normalParam");
		checkAssignTrue("wildcard extends parameter", "wildcardExtendsSupParam", "supParam");
		
		checkAssignTrue("wildcard sup sub parameter", "wildcardSuperSubParam", "subParam");
		checkAssignTrue("wildcard sup parameter", "wildcardSuperSubParam", "normalParam");
		checkAssignTrue("wildcard sup parameter", "wildcardSuperSubParam", "supParam");
		
		// ? super SupParam accepts only SupParam and ? extends SubParam only SubParam, as they sit
		// at the top and bottom of the chain.
		checkAssignFalse("wildcard super sup parameter", "wildcardSuperSupParam", "subParam");
		checkAssignFalse("wildcard super sup parameter", "wildcardSuperSupParam", "normalParam");
		checkAssignTrue("wildcard super sup parameter", "wildcardSuperSupParam", "supParam");
		
		checkAssignTrue("wildcard extends sub parameter", "wildcardExtendsSubParam", "subParam");
		checkAssignFalse("wildcard extends sub parameter", "wildcardExtendsSubParam", "normalParam");
		checkAssignFalse("wildcard extends sub parameter", "wildcardExtendsSubParam", "supParam");
		
		checkAssignTrue("param, assigning a wildcard super param", "normalParam", "wildcardSuperParam");
		checkAssignTrue("param, assigning a wildcard extends param", "normalParam", "wildcardExtendsParam");
		checkAssignTrue("param, assigning a wildcard extends param", "normalParam", "wildcardExtendsSupParam");
		
		// Two wildcard types with opposite bound directions are rejected in both directions.
		checkAssignFalse("Extends to Super", "wildcardExtendsParam", "wildcardSuperParam");
		checkAssignFalse("Super to Extends", "wildcardSuperParam", "wildcardExtendsParam");
		
		checkAssignFalse("super param, assigning a super supParam (which is even more superclassed)", "wildcardSuperParam", "wildcardSuperSupParam");
		
		// ? extends SubParam is narrower than ? extends Param, so it is accepted.
		checkAssignTrue("sub param, assigning a sub subParam (which is even more subclassed)", "wildcardExtendsParam", "wildcardExtendsSubParam");
		checkAssignFalse("sub param, assigning a sup subParam", "wildcardExtendsParam", "wildcardSuperSubParam");
		checkAssignFalse("sup param, assigning a sub supParam", "wildcardSuperParam", "wildcardExtendsSupParam");
	}

	public void testCrossParameters()
	{
		// Passes only when the superclass arguments are resolved through CrossDouble's swap rather
		// than read in declared order.
		checkAssignFalse("DoubleClazz field, invalid cross value", "normalDouble", "crossDoubleInvalid");
		checkAssignTrue("DoubleClazz field, valid cross value", "normalDouble", "crossDoubleValid");

		// FixedDouble<Param> resolves to DoubleClazz<Param, Param>, whose second argument differs
		// from normalDouble's.
		checkAssignFalse("DoubleClazz field, invalid fixed double value", "normalDouble", "fixedDoubleInvalid");
		checkAssignTrue("DoubleClazz field, valid fixed double value", "normalDouble", "fixedDoubleValid");
	}

	public void testBasic()
	{
		// check blank interface
		checkAssignTrue("Blank interface field, sub value", "blankInterface", "subClazz");
		checkAssignTrue("Blank interface field, normal value", "blankInterface", "normalClazz");
		checkAssignTrue("Blank interface field, sup value", "blankInterface", "supClazz");
		checkAssignTrue("Blank interface field, blank value", "blankInterface", "blankClazz");

		// check blank class
		checkAssignTrue("Blank class field, sub value", "blankClazz", "subClazz");
		checkAssignTrue("Blank class field, normal value", "blankClazz", "normalClazz");
		checkAssignTrue("Blank class field, sup value", "blankClazz", "supClazz");
		checkAssignTrue("Blank class field, blank value", "blankClazz", "blankClazz");

		// check sub field
		checkAssignTrue("Sub field, sub value", "subClazz", "subClazz");
		// A narrower container target rejects its supertypes even when the raw argument is the
		// same.
		checkAssignFalse("Sub field, normal value", "subClazz", "normalClazz");
		checkAssignFalse("Sub field, sup value", "subClazz", "supClazz");

		// check normal field
		checkAssignTrue("Normal field, sub value", "normalClazz", "subClazz");
		checkAssignTrue("Normal field, normal value", "normalClazz", "normalClazz");
		checkAssignFalse("Normal field, sup value", "normalClazz", "supClazz");

		// check super field
		checkAssignTrue("Sup field, sub value", "supClazz", "subClazz");
		checkAssignTrue("Sup field, normal value", "supClazz", "normalClazz");
		checkAssignTrue("Sup field, sup value", "supClazz", "supClazz");
		// Now run it all again with generics
		checkAssignTrue("Sub field, sub value", "subParam", "subParam");
		// The same expectations as above, now varying the argument inside a fixed Clazz container.
		checkAssignFalse("Sub field, normal value", "subParam", "normalParam");
		checkAssignFalse("Sub field, sup value", "subParam", "supParam");

		// check normal field
		checkAssignTrue("Normal field, sub value", "normalParam", "subParam");
		checkAssignTrue("Normal field, normal value", "normalParam", "normalParam");
		checkAssignFalse("Normal field, sup value", "normalParam", "supParam");

		// check super field
		checkAssignTrue("Sup field, sub value", "supParam", "subParam");
		checkAssignTrue("Sup field, normal value", "supParam", "normalParam");
		checkAssignTrue("Sup field, sup value", "supParam", "supParam");
	}

}
