package com.telrator.server.repository;

import com.telrator.common.StringUtil;
import com.telrator.common.logging.Logger;
import com.telrator.common.oldtransform.OldTransformModel;
import com.telrator.common.oldtransform.OldTransformModelCoder;
import com.telrator.common.repository.Path;
import com.telrator.common.transform.jaxb.TransformModelCoder;
import com.telrator.common.transform.model.TransformModel;
import com.telrator.common.transform.validate.TmValidationState;
import com.telrator.common.xquery.XQueryModel;
import com.telrator.common.xquery.XQueryModelCoder;

import org.jetbrains.annotations.Nullable;

/**
 * Decorates a procedure resource, keeping its encoded model and the definition text derived from
 * it as attributes.
 */
public class TransformProcedure extends ProcedureDecorator {

    Logger logger = Logger.getLogger(TransformProcedure.class);

    // Property Attributes
    public static final String ATTR_MODEL = "model";
    /**
     * Holds the encoded model as a String or, above 20000 characters, as compressed bytes. Readers
     * must handle both forms.
     */
    public static final String ATTR_TRANSFORM_MODEL = "transformModel";
    public static final String ATTR_SOURCE_PATH = "sourcePath";
    public static final String ATTR_SOURCE_TYPE = "sourceType";
    public static final String ATTR_XQUERY_MODEL = "xqueryModel";

    // Definition Attributes
    public static final String ATTR_XQUERY      = "xquery";
    public static final String ATTR_XSLT        = "xslt";
    public static final String ATTR_TRANSFORM_SOURCE = "transformSource";

    public TransformProcedure( Metadata resource ) {
        super( resource );
    }

    public byte[] getModel() {
        return (byte[]) getAttribute( ATTR_MODEL );
    }

    public void setModel( byte[] model ) {
        setAttribute( ATTR_MODEL, model );
    }

    /**
     * Undoes what setEncodedTransformModel stored: a String is returned as is and bytes are
     * decompressed. Returns null when unset.
     */
    public String getEncodedTransformModel() {
        Object o = getAttribute( ATTR_TRANSFORM_MODEL );
        if( o == null ) {
            return null;
        }
        if( o instanceof String ) {
            return (String) o;
        }
        byte[] array = (byte[]) o;
        return  StringUtil.decompressString( array );
    }

    /**
     * Set the encoded transform model. Also stores the source code or XSLT derived
     * from the model on this procedure.
     *
     * @param value String is the encoded transform model
     */
    public void setEncodedTransformModel( String value ) {
        try {
            if( value != null ) {
                // The subtype decides which derived attribute is written. Any other subtype stores
                // only the model.
                switch( getSubType() ) {
                    case -126:
                        // An exception from unmarshall reaches the outer catch, so neither the
                        // model nor the derived source is changed.
                        TransformModel model = TransformModelCoder.unmarshall( value );
                        if( model != null) {
                            // Store the generated source code only when the model is valid.
                            try {
                                TmValidationState validationState = model.validate();
                                String source = null;
                                if( validationState.isValid() ) {
                                    source = model.getSourceCode();
                                }
                                // A model that fails validation writes null here, clearing any
                                // source stored from an earlier value.
                                setAttribute( ATTR_TRANSFORM_SOURCE, source );
                            }
                            catch( Throwable ex ) {
                                // A failure in validation or source generation is only logged. The
                                // model is still stored below.
                                logger.log( ex );
                            }

                        }
                        break;

                    case -118:
                    case -117:
                        // A decode exception reaches the outer catch, so ATTR_XSLT and the model
                        // both keep their old values.
                        OldTransformModel oModel =  OldTransformModelCoder.decode( value );
                        if( oModel != null ) {
                            setAttribute( ATTR_XSLT, oModel.getXslt() );
                        }
                        break;
                    default:
                        break;
                }

                // Store the original value as the transform model UNLESS the
                // value exceeds the max allowed.  In that case we just compress
                // the data and store that off.
                if( value.length() > 20000 ) {
                    setAttribute( ATTR_TRANSFORM_MODEL, StringUtil.compressString( value ) );
                }
                else {
                    setAttribute( ATTR_TRANSFORM_MODEL, value );
                }
            }
            else {
                // Store the original value.
                setAttribute( ATTR_TRANSFORM_MODEL, value );
            }

        }
        catch( Exception ex ) {
            // The model could not be stored, so the caller is told.
            throw new IllegalArgumentException( "Unable to store the encoded transform model", ex );
        }
    }

    public String getEncodedXQueryModel() {
        Object o = getAttribute( ATTR_XQUERY_MODEL );
        if( o == null ) {
            return null;
        }
        if( o instanceof String ) {
            return (String) o;
        }
        byte[] array = (byte[]) o;
        return  StringUtil.decompressString( array );
    }

    /**
     * Set the encoded XQuery model. Also stores the XQuery text derived
     * from the model on this procedure.
     *
     * @param value String is the encoded XQuery model
     */
    public void setEncodedXQueryModel( String value ) {
        try {
            if( value != null ) {
                // A decode exception reaches the outer catch, so ATTR_XQUERY and the model both
                // keep their old values.
                XQueryModel oModel =  XQueryModelCoder.decode( value );
                if( oModel != null ) {
                    setAttribute( ATTR_XQUERY, oModel.getXQuery() );
                }

                // Store the original value as the XQuery model UNLESS the
                // value exceeds the max allowed.  In that case we just compress
                // the data and store that off.
                if( value.length() > 20000 ) {
                    setAttribute( ATTR_XQUERY_MODEL, StringUtil.compressString( value ) );
                }
                else {
                    setAttribute( ATTR_XQUERY_MODEL, value );
                }
            }
            else {
                // Store the original value.
                setAttribute( ATTR_XQUERY_MODEL, value );
            }

        }
        catch( Exception ex ) {
            // The model could not be stored, so the caller is told.
            throw new IllegalArgumentException( "Unable to store the encoded XQuery model", ex );
        }
    }

    /**
     * Never returns null. A missing attribute yields an empty Path.
     */
    public Path getSourcePath() {
        String path = (String) getAttribute( ATTR_SOURCE_PATH );
        if( path == null ) {
            return new Path();
        }
        return new Path( path );
    }

    public void setSourcePath( Path path ) {
        // The path must be non-null. Only its string form is stored.
        setAttribute( ATTR_SOURCE_PATH, path.toString() );
    }

    public short getSourceType() {
        Short type = (Short) getAttribute( ATTR_SOURCE_TYPE );
        if( type == null ) {
            // Zero means no source type has been set.
            return 0;
        }
        return type.shortValue();
    }

    public void setSourceType( short value ) {
        // Boxed as Short because getSourceType casts the attribute back to Short.
        setAttribute( ATTR_SOURCE_TYPE, new Short( value ) );
    }

    /**
     * Returns null when no source type is set. Otherwise the connection resolves the source by
     * path and type.
     */
    public Metadata getSource() {
        Path path = getSourcePath();
        short type = getSourceType();
        if( (path == null) || (type == 0) ) {
            return null;
        }
        return getConnection().getResource( path, type );
    }

    /**
     * Get the definition of this transform object.  For older transforms this is in the XSLT field.
     * For newer ones, it is taken from the source code of the transform model.
     * @return String
     */
    @Override
    @Nullable
    public String getSourceCode() {
        // declarations
        String modelString;
        boolean isXQuery;

        // The stored definition attributes win over decoding the model again.
        String temp = getDefinition(); // Use the stored definition fields
        if (temp != null) {
            return temp;
        }

        // This subtype reads only the transform model. Any failure, including a null result from
        // unmarshall, yields null.
        if( getSubType() == -126 ) {
            // Got to decompress the model and read out the source code
            String encodedModel = getEncodedTransformModel();
            if( encodedModel == null ) {
                return null;
            }
            TransformModel model = null;
            try {
                model = TransformModelCoder.unmarshall( encodedModel );
                return model.getSourceCode();
            } catch (Throwable e) {
                return null;
            }
        }
        else {
            isXQuery = false;
            // Other subtypes try the transform model first and fall back to the XQuery model only
            // when it is unset.
            modelString = getEncodedTransformModel();

            if (modelString == null) {
                modelString = getEncodedXQueryModel();
                isXQuery = true;
            }
        }

        if( modelString == null ) {
            return null;
        }
        else if (isXQuery) {
            XQueryModel model = null;
            try {
                model = XQueryModelCoder.decode( modelString );
            } catch (Exception e) {
                return null;
            }
            if( model == null ) {
                return null;
            }
            return model.getXQuery();
        }
        else {
            OldTransformModel model = null;
            try {
                model = OldTransformModelCoder.decode( modelString );
            } catch (Exception e) {
                return null;
            }
            if( model == null ) {
                return null;
            }
            return model.getXslt();
        }
    }

    public String getXslt() {
        return (String) getAttribute( ATTR_XSLT );
    }

    public String getXQuery() {
        return (String) getAttribute( ATTR_XQUERY );
    }

    public String getTransformSource() {
        return (String) getAttribute( ATTR_TRANSFORM_SOURCE );
    }

    /**
     * The first non-null value wins, in this order: transform source, then XSLT, then XQuery.
     */
    public String getDefinition() {
        String definition = getTransformSource();
        if (definition == null) {
            definition = getXslt();
        }
        if (definition == null) {
            definition = getXQuery();
        }
        return definition;
    }
}
