/*
 * Treats a wrapped Procedure as a native function that can carry several overloaded signatures,
 * keeping an aggregate flag and the signature count as attributes of the wrapped metadata. A
 * single signature is the procedure's proc data type; from two onward, addProcDataType stores each
 * one as a parameter named "Signature N" with direction 0.
 */
package com.telrator.server.repository;

import com.telrator.data.DataTypeFactory;
import com.telrator.data.RecordDataType;

import java.util.ArrayList;
import java.util.List;

public class NativeFunction extends ProcedureDecorator {
	public static String IS_AGGREGATE = "isAggregate";

	public NativeFunction( final Metadata metadata ) {
		super( metadata );
	}

	public Procedure getProcedure() {
		return (Procedure) metadata;
	}

	public boolean getIsAggregate() {
		// Unset reads as false; a set value must be a Boolean.
		return (getAttribute( IS_AGGREGATE ) == null)
			? false
			: (Boolean) getAttribute( IS_AGGREGATE );
	}

	public void setIsAggregate( boolean isAggregate ) {
		setAttribute( IS_AGGREGATE, isAggregate );
	}

	public int getSignatureCount() {
		// An unset count reads as 0, which addProcDataType treats as a function with no signature
		// yet.
		return (int) (getAttribute( "signatureCount" ) == null
			? 0
			: getAttribute( "signatureCount" ));
	}

	public void setSignatureCount( int signatureCount ) {
		setAttribute( "signatureCount", signatureCount );
	}

	public void addProcDataType( final RecordDataType procType ) {
		if ( getSignatureCount() == 0 ) {
			getProcedure().setProcDataType( procType );
			setSignatureCount( 1 );
		} else if ( getSignatureCount() == 1 ) {
			final RecordDataType rdt = getProcedure().getProcDataType();
			getProcedure().setNumParameters( 2 );
			getProcedure().getParameter( 0 ).setDataType( DataTypeFactory.cloneDataType( rdt ) );
			getProcedure().getParameter( 0 ).setName( "Signature 1" );
			getProcedure().getParameter( 0 ).setDirection( (byte) 0 );
			getProcedure().getParameter( 1 ).setDataType( procType );
			getProcedure().getParameter( 1 ).setName( "Signature 2" );
			getProcedure().getParameter( 1 ).setDirection( (byte) 0 );
			setSignatureCount( 2 );
		} else {
			// Example: with count 3, four parameters are ensured, parameter 3 becomes "Signature
			// 4" and the count becomes 4.
			final int existingCount = getSignatureCount();
			getProcedure().ensureNumParameters( existingCount + 1 );
			getProcedure().getParameter( existingCount ).setDataType( procType );
			getProcedure().getParameter( existingCount ).setName( "Signature " + (existingCount + 1) );
			getProcedure().getParameter( existingCount ).setDirection( (byte) 0 );
			setSignatureCount( existingCount + 1 );
		}
	}

	public List<RecordDataType> getProcDataTypes() {
		final List<RecordDataType> ret = new ArrayList<RecordDataType>();
		RecordDataType rdt = getProcedure().getProcDataType();
		// With two or more signatures every element of the proc data type must be a RecordDataType
		// or IllegalArgumentException is thrown; otherwise the proc data type is the single entry.
		if ( getSignatureCount() > 1 ) {
			for ( int i = 0; i < rdt.getNumElements(); i++ ) {
				if ( !(rdt.getElement( i ).getDataType() instanceof RecordDataType) ) {
					final String msg = "Must be a RecordDataType for overloaded functions";
					throw new IllegalArgumentException( msg );
				} else {
					ret.add( (RecordDataType) rdt.getElement( i ).getDataType() );
				}
			}
		} else {
			// We just get the signature directly
			ret.add( rdt );
		}
		return ret;
	}
}
