/*
 * Compares and copies collection variable references whose index list mixes Integer positions,
 * ValueExpression wrappers and Selectable values. isNamesEqual and equals(Literal) both walk the
 * index list position by position, comparing each entry by the rule for its kind. newCopy gives a
 * fresh instance with the same name and data type, and cloneIndexes fills a given variable with
 * copies of this instance's indexes.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;
import com.telrator.server.script.util.ValueExpression;

public class CollectionVariableSelectable extends VariableSelectable {
	
	public CollectionVariableSelectable(final String name, final DataType dt) {
		super(name, dt);
	}

	@Override
	public boolean isNamesEqual(final Selectable s, final boolean ignoreCase) {
		if (s==this) {
			return true;
		}
		if (s instanceof CollectionVariableSelectable) {
			final CollectionVariableSelectable c=(CollectionVariableSelectable) s;
			if (getNumIndexes()!=c.getNumIndexes()) {
				return false;
			}			
			for(int j=0; j < getNumIndexes(); ++j) {
				final Object o1=getIndexObject(j);
				final Object o2=c.getIndexObject(j);
				if (o1 instanceof ValueExpression) {
					if (!(o2 instanceof ValueExpression)) {
						return false;
					}
					final ValueExpression v1=(ValueExpression) o1;
					final ValueExpression v2=(ValueExpression) o2;
					if (!v1.getSelectable().equals(v2.getSelectable())) {
						return false;
					}
				} else if (o1 instanceof Integer) {
					if (!(o2 instanceof Integer)) {
						return false;
					}
					if (!o1.equals(o2)) {
						return false;
					}
				} else if (o1 instanceof Selectable) {
					if (!(o2 instanceof Selectable)) {
						return false;
					}
					if (!((Selectable)o1).equals((Selectable) o2))  {
						return false;
					}
				} else {
					throw new IllegalArgumentException("unknown type "+o1.getClass());
				}
			}
			return true;
		}
		return false;
	}

	@Override
	void cloneIndexes(final VariableSelectable v) {
		final int num=getNumIndexes();
		for(int j=0; j < num; ++j) {
			final Object o=getIndexObject(j);
			if (o instanceof Integer) {
				v.addIndex(o);
			} else if (o instanceof ValueExpression) {
				final ValueExpression value=(ValueExpression) o;
				final ValueExpression copy=new ValueExpression(value.getSelectable().cloneSelectable());
				v.addIndex(copy);
			} else if (!(o instanceof Selectable)) {
				throw new IllegalArgumentException();
			} else {
				final Selectable s=(Selectable) o;
				v.addIndex(s.cloneSelectable());
			}
		}
	}

	@Override
	VariableSelectable newCopy() {
		return new CollectionVariableSelectable(getName(), getDataType());
	}


	@Override
	protected boolean equals(final Literal literal) {
		if (literal instanceof VariableSelectable) {
			final VariableSelectable v=(VariableSelectable) literal; 
			if (v.getIafValue()!=null && getIafValue()!=null) {
				return super.equals(literal);
			}
			// A lone index whose root index is 0 never equals anything here.
			if (getNumIndexes()==1 && getRootIndex()==0) {
				return false;
			}
			if (getNumIndexes() != v.getNumIndexes()) {
				return false;
			}
			if (getRootIndex()!=v.getRootIndex()) {
				return false;
			}
			final int num=v.getNumIndexes();
			for(int j=1; j < num; ++j) {
				final Object o1=getIndexObject(j);
				final Object o2=v.getIndexObject(j);
				if (o1 instanceof Integer && o2 instanceof Integer) {
					if (((Integer) o1).intValue() != ((Integer) o2).intValue()) {
						return false;
					}
				} else if (o1 instanceof Selectable && o2 instanceof Selectable) {
					if (!((Selectable) o1).equals((Selectable) o2)) {
						return false;
					}
				} else if (o1 instanceof ValueExpression && o2 instanceof ValueExpression) {
					final Selectable s1=((ValueExpression) o1).getSelectable();
					final Selectable s2=((ValueExpression) o2).getSelectable();
					if (!s1.equals(s2)) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}
		// A literal that is not a variable is compared by the superclass only when this side has
		// an iaf value.
		if (getIafValue()!=null) {
			return super.equals(literal);
		}
		return false;
	}
}
