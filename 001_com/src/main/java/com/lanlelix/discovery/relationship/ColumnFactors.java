package com.lanlelix.discovery.relationship;

/** keep track of column properties used for scoring relationship */
public class ColumnFactors {
  /**
   * Each factor has a matching weight field below, keyFactor with keyFactorWeight and so on. All
   * start at 0, and nothing here checks their ranges.
   */
  public float keyFactor = 0;				//key factor of the column
  public float nameFactor = 0;			//similarity of the column names
  public float matchPercentage = 0;			//column data match
  public float numMatchesFactor = 0;		//factor for the number of matches
  public float locality = 0;				//locality of matches
  public long numMatches = 0;				//number of matches between the l- and r-columns

  public float keyFactorWeight = 0;			//weight applied to key factor
  public float nameFactorWeight = 0;			//weight applied to name factor
  public float matchPercentageWeight = 0;	//weight used for column data match
  public float numMatchesFactorWeight = 0;  //weight used for number of matches
  public float localityWeight = 0;			//weight used for locality of matches
}
