/*
 * Links a ballot's unit survey fields to the fields derived from the chosen unit. Ballot.getBox
 * passes each regular stored-field box through wrapUnitBox. Boxes of unit survey fields are
 * wrapped with this helper as their listener, and the pretty-name alias box gets a listener that
 * copies its value into UNIT_NAME_PRETTY. When notified, the helper picks the primary unit and
 * writes that unit's data, group data, name and id into the ballot through getBox. Unit metadata
 * is read again from the ballot's spec on every call.
 */
package wellavik.pub.feed;

import common.Common;

import tiny.Func;

import java.util.Set;

import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Alt;
import wellavik.pub.spec.AltField;
import wellavik.pub.spec.SurveySpec;
import wellavik.pub.spec.UnitContext;
import wellavik.pub.spec.UnitMetadata;

import tiny.Strings;

/**
 * Helper class to integrate UnitMetadata features into {@link Ballot}.
 */
class UnitBallotHelper implements Box.BoxListener
{
    /**
     * Ballot creates one helper per instance and passes itself, so every read and write here goes
     * through that ballot's getBox.
     */
    private final Ballot ballot;

    UnitBallotHelper(Ballot ballot)
    {
        this.ballot = ballot;
    }

    <X> Box<X> wrapUnitBox(final Box<X> box, Context.Stored<X> field)
    {
        // Called from Ballot.getBox for every field that is not special or temporary; fields that
        // are neither unit fields nor the alias get the box back unchanged.
        final Box<X> result;
        if (isUnitField(field))
        {
            // A survey may contain multiple unit fields; any change to one of them
            // refreshes the unit data fields from the primary unit.
            @SuppressWarnings("unchecked") Box<Alt> unitBox = (Box<Alt>) box;
            //noinspection unchecked
            result = (Box<X>) new UnitBox(unitBox, this);
        }
        else if (isUnitNamePrettyAlias(field))
        {
            // The "unitNamePretty" field is an alias to field UNIT_NAME_PRETTY.
            // Implemented by observing changes of the field and copying them into the UNIT_NAME_PRETTY field.
            result = new Box.ObservableBox<X>(box, new Box.BoxListener()
            {
                @Override
                public void updated()
                {
                    // A null alias value becomes a blank string through toStringNullIsBlank, so
                    // UNIT_NAME_PRETTY is set to blank rather than cleared.
                    ballot.getBox(Context.UNIT_NAME_PRETTY).set(Strings.toStringNullIsBlank(box.getOr(null)));
                }
            });
        }
        else
        {
            result = box;
        }
        return result;
    }

    private <X> boolean isUnitNamePrettyAlias(Context.Stored<X> field)
    {
        return getUnitMetadata() != null && field.equals(getUnitMetadata().getUnitNamePretty());
    }

    @Override
    public void updated()
    {
        // The primary unit is recomputed from all unit fields, so the result does not depend on
        // which unit field changed.
        updateUnitDataFields(computePrimaryUnit());
    }

    private Alt computePrimaryUnit()
    {
        UnitMetadata unitMetadata = getUnitMetadata();
        if (unitMetadata != null)
        {
            // The first unit field, in the iteration order of getUnitSurveyFields, that holds a
            // value wins; for example, if the first field is empty and the second holds an alt,
            // that alt is the primary unit.
            for (AltField field : unitMetadata.getUnitSurveyFields())
            {
                Alt alt = field.valueIn(ballot);
                if (alt != null)
                {
                    return alt;
                }
            }
        }

        return null;
    }

    private void updateUnitDataFields(final Alt primaryUnit)
    {
        // With no unit chosen, nothing is written and the derived fields keep their earlier
        // values.
        if (primaryUnit != null)
        {
            final UnitMetadata unitMetadata = getUnitMetadata();
            // Data fields are written first, then group data fields, then UNIT_NAME and UNIT_ID.
            updateFields(unitMetadata.getUnitDataFields(), new Func<Context.Stored<?>, Object>()
            {
                @Override
                public Object call(Context.Stored<?> field)
                {
                    return unitMetadata.getUnitDataFieldValueOr(primaryUnit, field, null);
                }
            });
            updateFields(unitMetadata.getUnitGroupDataFields(), new Func<Context.Stored<?>, Object>()
            {
                @Override
                public Object call(Context.Stored<?> field)
                {
                    return unitMetadata.getUnitGroupDataFieldValueOr(primaryUnit, field, null);
                }
            });
            updateField(UnitContext.UNIT_NAME, new Func<Context.Stored<?>, Object>()
            {
                @Override
                public Object call(Context.Stored<?> ignore)
                {
                    return primaryUnit.name;
                }
            });
            updateField(UnitContext.UNIT_ID, new Func<Context.Stored<?>, Object>()
            {
                @Override
                public Object call(Context.Stored<?> ignore)
                {
                    return primaryUnit.id;
                }
            });
        }
    }

    private void updateFields(Set<Context.Stored<?>> fields, Func<Context.Stored<?>, Object> valueGetter)
    {
        for (Context.Stored<?> field : fields)
        {
            updateField(field, valueGetter);
        }
    }

    private void updateField(Context.Stored<?> field, Func<Context.Stored<?>, Object> valueGetter)
    {
        Object newValue = valueGetter.call(field);
        // The cast is unchecked, so each value the getter returns must fit the type of its field.
        Box<Object> box = Common.uncheckedCast(ballot.getBox(field));
        // A null value clears the box instead of storing null, so the field ends up unset.
        if (newValue == null)
        {
            box.clear();
        }
        else
        {
            box.set(newValue);
        }
    }

    private UnitMetadata getUnitMetadata()
    {
        SurveySpec spec = ballot.getSpec();
        // With no spec there is no metadata, so both checks return false and getBox hands out
        // plain boxes.
        return spec == null ? null : spec.getUnitMetadata();
    }

    private <X> boolean isUnitField(Context.Stored<X> field)
    {
        UnitMetadata unitMetadata = getUnitMetadata();
        return unitMetadata != null && unitMetadata.getUnitSurveyFields().contains(field);
    }

    private static class UnitBox extends Box.ObservableBox<Alt>
    {
        UnitBox(Box<Alt> parent, Box.BoxListener boxListener)
        {
            super(parent, boxListener);
        }
    }
}
