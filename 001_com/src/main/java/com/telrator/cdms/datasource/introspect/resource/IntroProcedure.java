/*
 * Models an introspected procedure as an IntroResource. It adds an ordered parameter list, a
 * return flag, a list of synonym procedures and a separate integer cursor into the parameters.
 */
package com.telrator.cdms.datasource.introspect.resource;

import com.telrator.common.api.Attribute;
import com.telrator.common.repository.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IntroProcedure extends IntroResource {
	private boolean hasReturn;
	/**
	 * Starts at 0 and changes only through setCurrParamNdx or incrementCurrParamNdx. Adding or
	 * removing parameters never adjusts it.
	 */
	private int currParamNdx;
	private List<IntroParameter> introParameters = new ArrayList<IntroParameter>();
	private List<IntroProcedure> synonyms = new ArrayList<IntroProcedure>();

	public IntroProcedure(final Path path, final short type, final short subtype, final Map<String, Attribute> attributes) {
		super(path, type, subtype, attributes);
	}

	public boolean isHasReturn() {
		return hasReturn;
	}

	public void setHasReturn(boolean hasReturn) {
		this.hasReturn = hasReturn;
	}

	public int getCurrParamNdx() {
		return currParamNdx;
	}

	public void setCurrParamNdx(int currParamNdx) {
		this.currParamNdx = currParamNdx;
	}

	public List<IntroParameter> getIntroParameters() {
		return introParameters;
	}

	public void setIntroParameters(List<IntroParameter> introParameters) {
		this.introParameters = introParameters;
	}
	
	public void addParameter(IntroParameter introParameter) {
		introParameters.add(introParameter);
	}

	public List<IntroProcedure> getSynonyms() {
		return synonyms;
	}

	public void setSynonyms(List<IntroProcedure> synonyms) {
		this.synonyms = synonyms;
	}

	public void incrementCurrParamNdx() {
		currParamNdx++;
	}

	/**
	 * Removes by position and shifts later parameters down one place. With three parameters,
	 * removeParameter(0) returns the first and leaves the other two at positions 0 and 1; an index
	 * outside the list throws IndexOutOfBoundsException.
	 */
	public IntroParameter removeParameter(int index) {
		return introParameters.remove(index);
	}

}
