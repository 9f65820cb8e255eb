/*
 * Holds per-unit and per-unit-group field values, group membership, survey fields and an optional
 * pretty-name field for a survey spec, mapped to the "unit-metadata" XML element. Values are added
 * one field at a time and read back with a caller-supplied default. Group lookups go through the
 * membership to reach each group's stored value.
 */
package wellavik.pub.spec;

import common.Common;
import common.xml.tag.XAttr;
import common.xml.tag.XChild;
import common.xml.tag.XMap;
import common.xml.tag.XOptional;
import common.xml.tag.XSimpleList;
import common.xml.tag.XType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import wellavik.pub.ctx.Context;

import tiny.Empty;
import tiny.Utils;

@XType("unit-metadata")
public class UnitMetadata {

  /**
   * Keyed by the field each entry reports, so one entry per field; insertion order is kept.
   */
  @XOptional
  @XMap(keyAttr = "field")
  private final Map<Context.Stored<?>, UnitDataFieldValues<?>> unitDataFieldValues = Empty.linkedHashMap();

  /**
   * Starts non-null so lookups can call into it before any membership is set.
   */
  @XOptional
  @XChild
  private UnitGroupMembership unitGroupMembership = new UnitGroupMembership();

  @XOptional
  @XMap(keyAttr = "field")
  private final Map<Context.Stored<?>, UnitGroupDataFieldValues> unitGroupDataFieldValues = Empty.linkedHashMap();

  @XOptional
  @XSimpleList(tagName = "unit-survey-fields")
  private final List<AltField> unitSurveyFields = Empty.list();

  @XOptional
  @XAttr
  private Field<?> unitNamePretty;

  public List<AltField> getUnitSurveyFields() {
    return unitSurveyFields;
  }

  public void addUnitSurveyField(AltField field) {
    unitSurveyFields.add(field);
  }

  /**
   * A second entry for the same field replaces the first.
   */
  public void addUnitFieldData(UnitDataFieldValues<?> dep) {
    unitDataFieldValues.put(dep.getField(), dep);
  }

  public void setUnitGroupMembership(UnitGroupMembership dep) {
    unitGroupMembership = dep;
  }

  public void addUnitGroupFieldValues(UnitGroupDataFieldValues<?> dep) {
    unitGroupDataFieldValues.put(dep.getField(), dep);
  }

  /** Returns the first non-null value among the unit's groups, or the default. */
  public <X> X getUnitGroupDataFieldValueOr(Alt unit, Context.Stored<X> field, X defValue) {
    // The unchecked cast relies on each entry being stored under a field of the same value type.
    final UnitGroupDataFieldValues<X> ugdfValues =
        Common.<UnitGroupDataFieldValues<X>>uncheckedCast(unitGroupDataFieldValues.get(field));
    // A null unit, no entry for the field, or membership with no units all give the default
    // without walking groups.
    if (unit == null || ugdfValues == null || unitGroupMembership.getUnits() == null)
      return defValue;

    // Groups are tried in the order the membership returns them; with groups 3 then 7, a value on
    // 3 hides any value on 7.
    for (Integer groupId : unitGroupMembership.getGroupIds(unit)) {
      X value = ugdfValues.getValue(groupId);
      if (value != null) {
        return value;
      }
    }
    return defValue;
  }

  public <X> X getUnitDataFieldValueOr(Alt unit, Context.Stored<X> field, X defValue) {
    final UnitDataFieldValues<X> fieldValues =
        Common.<UnitDataFieldValues<X>>uncheckedCast(unitDataFieldValues.get(field));
    // Null when the unit or the field entry is missing; that null then goes to coalesce with the
    // default.
    final X result = unit != null && fieldValues != null ? fieldValues.getValue(unit) : null;

    return Utils.coalesce(result, defValue);
  }

  public Set<Context.Stored<?>> getUnitDataFields() {
    return unitDataFieldValues.keySet();
  }

  public Set<Context.Stored<?>> getUnitGroupDataFields() {
    return unitGroupDataFieldValues.keySet();
  }

  public Field<?> getUnitNamePretty() {
    return unitNamePretty;
  }

  public void setUnitNamePretty(Field<?> unitNamePretty) {
    this.unitNamePretty = unitNamePretty;
  }
}
