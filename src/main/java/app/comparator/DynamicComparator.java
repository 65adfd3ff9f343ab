/*
 * Chooses which stored code combination a scanned product matches. selectMatchingCombination
 * builds one SQL query per product zone and joins them with INTERSECT, so only combinations with a
 * qualifying tuple for every zone remain. It then walks those rows in combination-id order. For
 * each row, evaluateCombination parses the text of tuples starting with "$$$" into conditions and
 * tests them against the product's zone values, sometimes through online checks whose answers go
 * into a map shared across rows. A combination is returned only if its rules pass, the current
 * time lies inside its date window, and checkZoneConnections accepts the per-zone online outcomes
 * gathered so far.
 */
package app.comparator;

import app.model.CombinationData;
import app.model.Product;
import app.model.ZoneEntry;
import app.model.Zone;
import app.model.ZoneResult;
import app.model.ZoneType;

import app.detection.local.CpsReporter;
import app.detection.online.OnlineCompareRequest;
import app.detection.online.OnlineRequest;
import app.detection.online.VeoMarkRequest;

import app.sigma.analysis.compute.SigmaCalculator;

import com.orm.util.NamingHelper;
import com.prinolin.scrypto.dao.DBInterface;
import com.prinolin.scrypto.dao.model.CodeCombination;
import com.prinolin.scrypto.dao.model.CodeTuple;
import com.prinolin.scrypto.detection.zones.cds.json.CDSGenericJsonParametersReader;
import com.prinolin.scrypto.detection.zones.cds.json.v1.VersionItemDTOv1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Holds only static methods and no static fields, so all state between calls lives in what callers
 * pass in, such as the online-result cache map.
 */
public class DynamicComparator
{

    /**
     * SQL text paired with the values bound to its '?' placeholders, listed in the order the
     * placeholders appear. selectMatchingCombination relies on that order when it joins several of
     * these into one query.
     */
    public static class QueryBuilderResult
    {
        public String query;
        public List<String> parameters;

        /**
         * Starts with an empty, mutable parameter list so that per-zone parameter lists can later
         * be appended to it with addAll.
         */
        public QueryBuilderResult()
        {
            this.parameters = new ArrayList<String>();
        }

        /**
         * Keeps a reference to the given list, not a copy, so later changes to that list show
         * through here.
         */
        public QueryBuilderResult(String query, List<String> parameters)
        {
            this.query = query;
            this.parameters = parameters;
        }

        @Override
        public String toString()
        {
            return "QueryBuilderResult{" + "query='" + query + '\'' + ", parameters=" + parameters + '}';
        }
    }

    /**
     * Outcome of evaluateCombination. result is the combined truth of all rule conditions.
     * connectedByZone maps the zone definition id of a tuple to true when an ONLINE check got an
     * answer, and to false when it could not run or got no answer.
     */
    public static class DynamicComparatorResult
    {
        public boolean result;
        public Map<Integer,Boolean> connectedByZone=new HashMap<Integer, Boolean>();

        /**
         * connectedByZone starts empty and only ONLINE conditions add entries to it.
         */
        public DynamicComparatorResult(boolean result)
        {
            this.result = result;
        }

        @Override
        public String toString()
        {
            return "DynamicComparatorResult{result=" + result + ", connectedByZone=" + connectedByZone + '}';
        }
    }


    /**
     * Returns the first combination, in combination-id order, whose rules pass, whose date window
     * holds the current time and whose zone connections are accepted, or null when none qualifies.
     * onlineRequest is only used by ONLINE conditions inside evaluateCombination.
     */
    public static CombinationData selectMatchingCombination(Product product, DBInterface dbi,OnlineRequest onlineRequest)
    {
        CombinationData comb = null;
        // Holds one query per product zone, kept in the iteration order of product.zones so that
        // the bound values line up with their placeholders when the queries are joined.
        List<QueryBuilderResult> queryResults = new ArrayList<QueryBuilderResult>();

        // Each zone adds one query. A product with no zones leaves queryResults empty, and the
        // joined text then holds only the ORDER BY clause.
        for (Zone zone : product.zones.values())
        {

            StringBuilder stringBuilder = new StringBuilder();

            // Values to bind for this zone's query. Only the default branch with a usable value
            // adds one.
            ArrayList<String> preparedValues = new ArrayList<String>();

            stringBuilder.append("SELECT ");
            // Every per-zone query must select the same columns for INTERSECT to combine them, and
            // these are the columns read back as CodeCombination rows.
            stringBuilder.append(
                    " cc.ID AS ID, fs.COMBINATION_ID AS COMBINATION_ID, cc.RESPONSE_ID as RESPONSE_ID, cc.title as TITLE, cc.ACTIVATION_DATE as ACTIVATION_DATE, cc.PRODUCT_ID, cc.EXPIRATION_DATE as EXPIRATION_DATE");

            stringBuilder.append(" FROM (");
            // This subquery keeps only the tuples whose zone definition belongs to this product.
            stringBuilder.append(" SELECT ct.* FROM ");
            stringBuilder.append(NamingHelper.toSQLNameDefault("CodeTuple") + " AS ct,");
            stringBuilder.append(NamingHelper.toSQLNameDefault("ZoneDefinition") + " AS rz ");
            stringBuilder.append(" WHERE ct.ZONE_DEFINITION_ID = rz.ZONE_DEFINITION_ID");
            stringBuilder.append(" AND ");

            stringBuilder.append("rz." + NamingHelper.toSQLNameDefault("productID"));
            stringBuilder.append("=" + product.id);
            stringBuilder.append(" ) AS fs, ");

            stringBuilder.append(NamingHelper.toSQLNameDefault("CodeCombination") + " AS cc");

            stringBuilder.append(" WHERE ");

            stringBuilder.append(" cc.PRODUCT_ID=" + product.id);

            // Joins each tuple to its combination and keeps only tuples of the current zone, so
            // this query yields the combinations that have at least one qualifying tuple for this
            // zone.
            stringBuilder.append(" AND fs.COMBINATION_ID = cc.COMBINATION_ID AND");

            stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("zoneDefinitionID"));
            stringBuilder.append(" =" + zone.zoneId);

            // The alternatives below are wrapped in parentheses so that their ORs stay inside the
            // AND chain built above.
            stringBuilder.append(" AND (");

            String value = zone.value;

            // Which tuple texts qualify depends on the zone type: fixed marker texts, texts
            // starting with "$$$" (rule groups that evaluateCombination parses later), and, in the
            // default case with a value, a stored pattern.
            switch (zone.type)
            {
                // For these types the product value itself is never compared in SQL. Only
                // marker or dynamic-rule rows qualify.
                case SERIAL_NUMBER:
                case VEOMARK:
                case EXECUTE:
                    // In LIKE only '%' and '_' are wildcards, so the '$' markers match literally
                    // and '$$$%' accepts any text that starts with "$$$".
                    stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                    stringBuilder.append(" LIKE('$A$') ");
                    stringBuilder.append(" OR ");
                    stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                    stringBuilder.append(" LIKE('$N$') ");
                    stringBuilder.append(" OR ");
                    stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                    stringBuilder.append(" LIKE('$$$%') ");
                    stringBuilder.append(" OR ");
                    stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                    stringBuilder.append(" LIKE('$R$') ");
                    break;

                // Without a value, CDS zones accept only the two marker texts. With a value they
                // accept "$R$" and rule groups instead of "$N$", but the value itself is never
                // bound or compared.
                case CDS:
                    if (value == null)
                    {
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$A$') ");
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$N$') ");
                    }
                    else
                    {
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$A$') ");
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$R$') ");
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$$$%') ");
                    }

                    break;

                default:
                    // A value of "-1" is handled the same as null, so only the two marker texts
                    // qualify.
                    if (value == null || value.compareTo("-1") == 0)
                    {
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$A$') ");
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$N$') ");
                    }
                    else
                    {
                        // Here the product value is the LIKE subject and the stored tuple text is
                        // the pattern, so wildcards in the stored text apply. For example, a
                        // stored text 'AB%' accepts the value 'AB123'. The value is added to
                        // preparedValues in step with this single '?'.
                        preparedValues.add(value);
                        stringBuilder.append("?");
                        stringBuilder.append(" LIKE ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$A$') ");
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$R$') ");
                        stringBuilder.append(" OR ");
                        stringBuilder.append(" fs." + NamingHelper.toSQLNameDefault("dataText"));
                        stringBuilder.append(" LIKE('$$$%') ");
                    }

                    break;
            }
            // Closes the group of alternatives opened after the zone filter.
            stringBuilder.append(" )");

            String query = stringBuilder.toString();
            queryResults.add(new QueryBuilderResult(query, preparedValues));

        }

        // Joins all per-zone queries with INTERSECT, so a combination survives only if it appears
        // in the result of every zone's query. For zones 3 and 7 the text becomes query3 INTERSECT
        // query7, and the parameters are query3's followed by query7's, matching the placeholder
        // order.
        QueryBuilderResult fullQueryBuilder = new QueryBuilderResult();
        StringBuilder stringBuilder = new StringBuilder();
        int i = 1;
        for (QueryBuilderResult qbr : queryResults)
        {
            stringBuilder.append(qbr.query);
            // i counts from 1, so the separator goes between queries and is not added after the
            // last one.
            if (i < queryResults.size())
                stringBuilder.append("\n INTERSECT \n");
            i++;
            fullQueryBuilder.parameters.addAll(qbr.parameters);
        }
        // This ordering decides which qualifying combination the loop below reaches, and so can
        // return, first.
        fullQueryBuilder.query = stringBuilder.append(" ORDER BY fs.COMBINATION_ID").toString();


        // Each row is a lightweight CodeCombination. The full CombinationData is loaded only after
        // a row passes its rules and its dates.
        List<CodeCombination> combinationList = dbi.selectCodeCombinationsBySqlQuery(fullQueryBuilder);

        // Connection outcomes accumulate over every row evaluated so far. A later row's entry for
        // the same zone id overwrites an earlier one, and checkZoneConnections reads this merged
        // map.
        Map<Integer,Boolean> mapOfConnectionByZone =new  HashMap<Integer,Boolean>();
        // Cache of online answers keyed by request cache key. Every evaluateCombination call in
        // this selection shares it, so an identical check for another combination does not call
        // onlineRequest again.
        Map<String,Boolean> mapOfOnlineRequestResult=new  HashMap<String,Boolean>();

        for (CodeCombination codeCombination : combinationList)
        {

            DynamicComparatorResult dynResult = DynamicComparator.evaluateCombination(codeCombination, product, dbi,onlineRequest,mapOfOnlineRequestResult);

            // Connections are merged even when the row's rules fail, so a failed row can still
            // decide the connection check for later rows.
            if (dynResult.connectedByZone.isEmpty()==false)
            {
                for (Map.Entry<Integer,Boolean> connectionResult : dynResult.connectedByZone.entrySet())
                {
                    mapOfConnectionByZone.put(connectionResult.getKey(), connectionResult.getValue());
                }
            }

            // Only rows whose rules passed go on to the date-window check.
            if (dynResult.result)
            {
                Date activationDate = codeCombination.getActivationDate();
                Date expirationDate = codeCombination.getExpirationDate();

                Calendar dateNow = Calendar.getInstance();
                Calendar cActivation = Calendar.getInstance();
                Calendar cExpiration = Calendar.getInstance();

                // A date equal to the epoch, new Date(0), means that bound is not set. It is
                // cleared to null so the checks below ignore it.
                if (activationDate.compareTo(new Date(0)) == 0)
                {
                    activationDate = null;
                }
                if (expirationDate.compareTo(new Date(0)) == 0)
                {
                    expirationDate = null;
                }

                // With both bounds set, the row is skipped when now is strictly before activation
                // or strictly after expiration, so the two bound instants themselves count as
                // inside the window.
                if ((activationDate != null) && (expirationDate != null))
                {
                    cActivation.setTime(activationDate);
                    cExpiration.setTime(expirationDate);

                    if (dateNow.before(cActivation) || dateNow.after(cExpiration))
                    {
                        continue;
                    }
                    
                    // Loads the full combination for the zone-entry check. If checkZoneConnections
                    // rejects it, the loop goes on to the next row instead of returning.
                    comb = dbi.selectCodeCombination(codeCombination.getProductID(),
                            codeCombination.getCombinationID());
                    if(checkZoneConnections(comb,mapOfConnectionByZone))
                    {
                    	return comb;
                    }


                }
                else if ((activationDate != null) && (expirationDate == null))
                {
                    // With only an activation date there is no upper bound; the row qualifies once
                    // that date has passed.
                    cActivation.setTime(activationDate);

                    if (dateNow.before(cActivation))
                    {
                        continue;
                    }
                    comb = dbi.selectCodeCombination(codeCombination.getProductID(),
                            codeCombination.getCombinationID());
                    if(checkZoneConnections(comb,mapOfConnectionByZone))
                    {
                    	return comb;
                    }

                }
                else
                {
                    // Reached when the activation date is unset, whether or not an expiration date
                    // is set. No date test is made on this path.
                    comb = dbi.selectCodeCombination(codeCombination.getProductID(),
                            codeCombination.getCombinationID());
                    if(checkZoneConnections(comb,mapOfConnectionByZone))
                    {
                    	return comb;
                    }

                }

            }

        }

        // Null when the query returned no rows, or when every row failed its rules, its dates or
        // the connection check.
        return null;
    }

    /**
     * Returns true for an empty map, and entries marked true never reject. A zone id marked false
     * rejects only when comb has an entry for it. For example, {5=false} with zone 5's entry
     * holding "$R$" gives false, while {5=true} with the same entry gives true.
     */
    public static boolean checkZoneConnections(CombinationData comb,
			Map<Integer, Boolean> mapOfConnectionByZone) 
	{
    	if(mapOfConnectionByZone.isEmpty()==false)
    	{
    		
    		for(Map.Entry<Integer, Boolean>entry :mapOfConnectionByZone.entrySet())
    		{
    			Integer zoneId=entry.getKey();
    			if(entry.getValue()==false)
    			{
    				// Looked up with the tuple zone definition id that evaluateCombination
    				// recorded. A zone with no entry in comb is passed over.
    				ZoneEntry zoneE = comb.zoneEntries.get(zoneId);
    				
    				// a disconnected zone rejects the combination when it expects "$R$"
    				if(zoneE!=null && zoneE.value.compareTo("$R$")==0)
    				{
    					return false;
    				}
    			}
    		}
    	}
    	
		return true;

		
	}

    /**
     * Applies the rule groups stored in the combination's tuples to the product and returns the
     * combined outcome. The result starts true and each condition is folded into it, mostly with
     * AND, though a condition labelled OR can set it back to true after an earlier failure. Tuples
     * without the "$$$" prefix add nothing here. mapOfOnlineRequestResult is both read and
     * written, so callers can share it across combinations.
     */
    public static DynamicComparatorResult evaluateCombination(CodeCombination dynCombination, Product product,
            DBInterface dbi,OnlineRequest onlineRequest,Map<String,Boolean> mapOfOnlineRequestResult)
    {
        List<CodeTuple> tuples = dbi.selectCodeTuplesByCombinationID(dynCombination.getCombinationID());
        // The flag is shared by all tuples of the combination, so a failure in one tuple's group
        // carries over into the next tuple.
        DynamicComparatorResult result = new DynamicComparatorResult(true);


        for (CodeTuple codeTuple : tuples)
        {

            // Only rule-group tuples are evaluated here; the other tuple texts were already
            // filtered by the SQL query.
            if (codeTuple.getDataText().startsWith("$$$"))
            {

                String dataText=codeTuple.getDataText();
                // Everything after the three-character prefix is the rule text, for example
                // "(GREATER;Age;18)AND(MEMBER_OF;Color;red,blue)".
                String groupName=dataText.substring(3);
                ZoneGroup group =new ZoneGroup(groupName,true);
                
            	
            	group.zones.clear();
            	
                    // Each match is one entry of the form LABEL(COMMAND;PARAMS). The label is AND,
                    // OR or empty, the command runs to the first ';', and the params run to the
                    // first ')'. find skips any text between matches.
                    Pattern patternGroup=Pattern.compile("(AND|OR|)\\((.*?);(.*?)\\)");
                    
                    // The parameter forms differ by their number of ';'-separated parts. Six parts
                    // give two keys, each with choices and text. Four give two keys with choices.
                    // Three give one key with choices and text. Two give one key with choices.
                    Pattern patternGroupCmpQuad=Pattern.compile("(.*?)\\;(.*?)\\;(.*?)\\;(.*)");

                    Pattern patternGroupCmpDouble=Pattern.compile("(.*?)\\;(.*)");

                    Pattern patternGroupCmpSex=Pattern.compile("(.*?)\\;(.*?)\\;(.*?)\\;(.*?)\\;(.*?)\\;(.*)");

                    Pattern patternGroupCmpTriple=Pattern.compile("(.*?)\\;(.*?)\\;(.*)");
                    
                    // Tracing the example rule: the first match has an empty label, command
                    // GREATER and params "Age;18". The second has label AND, command MEMBER_OF and
                    // params "Color;red,blue". This leaves count 2, maxCount 1 and, if both params
                    // are accepted, commandCount 2.
                    Matcher matcherGroup= patternGroup.matcher(group.groupName);
                    while(matcherGroup.find())
                    {
                    	// count counts every entry found, maxCount only labelled entries, and
                    	// commandCount only entries whose params are accepted. The validity checks
                    	// after the loop compare these three.
                    	group.count++;
                    	
                    	String opeLabel=matcherGroup.group(1);
                    	String opeCommand=matcherGroup.group(2);
                    	String opeParam=matcherGroup.group(3);
                    	
                    	if(opeLabel.isEmpty()==false)
                    	{
                        	group.maxCount++;
                    	}
                    	
                            Matcher matcherCmpQuad= patternGroupCmpQuad.matcher(opeParam);
                            
                            Matcher matcherCmpDou= patternGroupCmpDouble.matcher(opeParam);
                            
                            Matcher matcherSextuple= patternGroupCmpSex.matcher(opeParam);
                            
                            Matcher matcherTriple= patternGroupCmpTriple.matcher(opeParam);
                            
                            // The forms are tried from most parts to fewest because each shorter
                            // pattern also matches longer input. Because the earlier groups are
                            // lazy, the last group takes any extra parts: "a;b;c;d;e" matches the
                            // four-part form with "d;e" as the second option's choices.
                            if(matcherSextuple.find())
                            {
                            	String zone1=matcherSextuple.group(1);
                            	String zone1Option=matcherSextuple.group(2);
                            	String zone1Text=matcherSextuple.group(3);
                            	String zone2=matcherSextuple.group(4);
                            	String zone2Option=matcherSextuple.group(5);
                            	String zone2Text=matcherSextuple.group(6);        
                            	
	                                // An empty part keeps the entry out of group.zones and leaves
	                                // commandCount unchanged. count then differs from
	                                // zones.size(), which makes the whole group invalid.
	                                if (zone1 == null || zone1.isEmpty())
	                                {
	                                }
	                                else if (zone2 == null || zone2.isEmpty())
	                                {
	                                }
	                                else if (zone1Option == null || zone1Option.isEmpty())
	                                {
	                                }
	                                else if (zone1Text == null || zone1Text.isEmpty())
	                                {
	                                }
	                                else if (zone2Option == null || zone2Option.isEmpty())
	                                {
	                                }
	                                else if (zone2Text == null || zone2Text.isEmpty())
	                                {
	                                }
	                                else
	                                {
		                            	
		                            	group.commandCount++;
		                            	
			                            ZoneGroup.Condition nZone=group.new Condition();
			                                                        
			                            nZone.label = opeLabel;
			                            nZone.code = opeCommand;
			                            
			                            // Option and Condition are created through the group
			                            // instance because they are inner classes of ZoneGroup.
			                            nZone.first = group.new Option();
			                            nZone.first.key = zone1;
		
			                            // Choices are split on commas, so "1,3,5" gives three
			                            // entries. ONLINE and COMPARE read them as 1-based
			                            // character positions, MEMBER_OF as allowed values, and
			                            // GREATER, LOWER, SIGMA and SIGMA2 read only the first.
			                            nZone.first.choices = zone1Option.split(",");
			                            
			                            nZone.first.text = zone1Text;
			                            
			                            nZone.second = group.new Option();
			                            nZone.second.key = zone2;
			                            nZone.second.choices = zone2Option.split(",");
			                            nZone.second.text = zone2Text;
			                            	
			                            group.zones.add(nZone);
        	
	                                }
                            }
                            else if(matcherCmpQuad.find())
                            {
                            	// Same as the six-part form, but neither option gets a text.
                            	String zone1=matcherCmpQuad.group(1);
                            	String zone1Option=matcherCmpQuad.group(2);
                            	String zone2=matcherCmpQuad.group(3);
                            	String zone2Option=matcherCmpQuad.group(4);
                            	
	                                if (zone1 == null || zone1.isEmpty())
	                                {
	                                }
	                                else if (zone2 == null || zone2.isEmpty())
	                                {
	                                }
	                                else if (zone1Option == null || zone1Option.isEmpty())
	                                {
	                                }
	                                else if (zone2Option == null || zone2Option.isEmpty())
	                                {
	                                }
	                                else
	                                {
		                            	
		                            	group.commandCount++;

		                            	
			                            ZoneGroup.Condition nZone=group.new Condition();
			                                                           
			                            nZone.label = opeLabel;
			                            nZone.code = opeCommand;
			                            
			                            nZone.first = group.new Option();
			                            nZone.first.key = zone1;
		
			                            nZone.first.choices = zone1Option.split(",");
			                            
			                            nZone.second = group.new Option();
			                            nZone.second.key = zone2;
			                            nZone.second.choices = zone2Option.split(",");
			
			                            group.zones.add(nZone);
		                            
	                                }
                            }
                            else if(matcherTriple.find())
                            {
                       
                            	// The one-option forms leave second unset, and ONLINE tests for
                            	// that with its null check.
                            	String zone1=matcherTriple.group(1);
                            	String zone1Option=matcherTriple.group(2);
                            	String zone1Text=matcherTriple.group(3);
                            	
	                                if (zone1 == null || zone1.isEmpty())
	                                {
	                                }	                                
	                                else if (zone1Option == null || zone1Option.isEmpty())
	                                {
	                                }
	                                else if (zone1Text == null || zone1Text.isEmpty())
	                                {
	                                }
	                                else
	                                {
		                            	
		                            	group.commandCount++;
		                            	
			                            ZoneGroup.Condition nZone=group.new Condition();
			                                                        
			                            nZone.label = opeLabel;
			                            nZone.code = opeCommand;
			                            
			                            nZone.first = group.new Option();
			                            nZone.first.key = zone1;
		
			                            nZone.first.choices = zone1Option.split(",");
			                            
			                            nZone.first.text = zone1Text;
  	
			                            group.zones.add(nZone);
        	
	                                }
                            }
                            else if(matcherCmpDou.find())
                            {
                            	String zone1=matcherCmpDou.group(1);
                            	String zone1Option=matcherCmpDou.group(2);
                            	

		                            if (zone1 == null || zone1.isEmpty())
		                            {
		                            }
		                            else if (zone1Option == null || zone1Option.isEmpty())
		                            {
		                            }
		                            else
		                            {
		                            	
		                            	group.commandCount++;
		                            	
		                                ZoneGroup.Condition nZone=group.new Condition();
		                                             						                            
			                            nZone.label = opeLabel;
			                            nZone.code = opeCommand;
			                            
			                            nZone.first = group.new Option();
			                            nZone.first.key = zone1;
			                           
			                            nZone.first.choices = zone1Option.split(",");
			
			                            group.zones.add(nZone);	

		                            }
        	
                            }
                    }
                // The group is valid only if at least one entry was found, every entry was
                // accepted, and there is exactly one labelled operator fewer than accepted
                // commands. For example, three accepted entries need exactly two labels.
                boolean correct=false;
                
                if(group.count==0)
                {
                    // These texts only describe the problem; this method never reads group.label
                    // back.
                    group.label="Rien n'est detecte, le format n'est pas correct";
                }
                else if(group.count!=group.zones.size())
                {
                    group.label="Il y a une partie est faux dans l'entree  nombre commande " + group.count
                            + " attendue " + group.zones.size();
                }
                else if(group.maxCount!=group.commandCount-1)
                {
                    group.label="Il y a une partie est faux dans l'entree, nombre operateurs " + group.maxCount
                            + " attendue " + (group.commandCount-1);
                }
                else 
                {
                    correct=true;
                }

                // An invalid group fails the whole combination, and the break also stops the
                // remaining tuples from being evaluated.
                if (!correct)
                {
                    result.result &= false;
                    break;
                }

                    // Conditions run in rule order. A missing named zone for GREATER, LOWER,
                    // MEMBER_OF, SIGMA, SIGMA2 or COMPARE sets the result false and breaks out of
                    // this loop, skipping the group's remaining conditions. Inside ONLINE the same
                    // kind of break only leaves the switch.
                    for (ZoneGroup.Condition codeZone : group.zones)
                    {
                        if (codeZone.code.compareTo("GREATER") == 0)
                        {
                            Zone z = findZone(codeZone.first.key, product);
                            if (z == null)
                            {
                                result.result &= false;
                                break;
                            }
                            else
                            {
                                // Both the stored threshold and the zone value are parsed as
                                // integers, and a non-numeric text throws NumberFormatException
                                // out of the method. The test is strict: threshold "18" with value
                                // "20" passes, but value "18" fails.
                                String rValueText = codeZone.first.choices[0];
                                Integer rValue = new Integer(rValueText);

                                String pValueText = z.value;
                                Integer pValue = new Integer(pValueText);

                                if (pValue > rValue)
                                {
                                    result.result &= true;
                                }
                                else
                                {
                                    result.result = result.result & false;
                                }

                            }
                        }
                        else if (codeZone.code.compareTo("LOWER") == 0)
                        {
                            Zone z = findZone(codeZone.first.key, product);
                            if (z == null)
                            {
                                result.result &= false;
                                break;
                            }
                            else
                            {
                                // Both sides are parsed as Float, so decimals are accepted. The
                                // test is strict: value "2.5" passes against "3", but "3.0" does
                                // not.
                                String rValueText = codeZone.first.choices[0];
                                Float rValue = new Float(rValueText);

                                String pValueText = z.value;
                                Float pValue = new Float(pValueText);

                                if (pValue < rValue)
                                {

                                    result.result &= true;
                                }
                                else
                                {
                                    result.result = result.result & false;

                                }

                            }
                        }
                        else if (codeZone.code.compareTo("MEMBER_OF") == 0)
                        {
                            Zone currentZone = findZone(codeZone.first.key, product);

                            if (currentZone == null)
                            {
                                result.result &= false;
                                break;
                            }
                            else if (currentZone.value.compareTo("-1") == 0)
                            {
                                result.result = result.result & false;
                            }
                            else
                            {
                                // Uses exact, case-sensitive equality with each choice. For
                                // example, choices red,blue accept "blue" but not "Blue" or "bl".
                                boolean isFound = false;
                                for (String element : codeZone.first.choices)
                                {
                                    isFound |= (element.compareTo(currentZone.value) == 0);
                                }
                                result.result &= isFound;
                            }
                        }
                        else if (codeZone.code.compareTo("ONLINE") == 0)
                        {
                        	
                           // The online check depends on the type of the zone that owns the tuple,
                           // not the named zone. The product must contain that zone. Types other
                           // than SERIAL_NUMBER and VEOMARK leave the result unchanged.
                           int codeTupleZoneID=codeTuple.getZoneDefinitionID();
                           Zone currZoneFromProduct=product.zones.get(codeTupleZoneID);
                           // The product zone looked up by the tuple's zone definition id decides
                           // which online check runs.
                           ZoneType typeToCheck=currZoneFromProduct.type;
                           
                           // only SERIAL_NUMBER and VEOMARK zones are checked online
                           switch(typeToCheck)
                           {
                           case SERIAL_NUMBER:
                           {
                               // Only the six-part and four-part forms give a second option.
                               boolean isTheresSecond=(codeZone.second!=null);
                               
                                   Zone zFirst = findZone(codeZone.first.key, product);
                                   Zone zSecond=null;
                                  
                                   if(isTheresSecond)
                                       zSecond = findZone(codeZone.second.key, product);  
                                   
                                   // These breaks leave the switch but not the condition loop, so
                                   // the following conditions still run after the zone is marked
                                   // unconnected.
                                   if (zFirst == null || (isTheresSecond && zSecond==null) )
                                   {
                                       result.result &= false;
                                       result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                       break;
                                   }
                                   
                                        String [] choicesPosFirst=codeZone.first.choices;
                                        int nbCharsA = choicesPosFirst.length;
                                        
                                        int finalTextLengthA=zFirst.value.length();
                                                
                                        int nbCharsB = 0;
                                        
                                        if(isTheresSecond)
                                        {
                                            String [] choicesPosSecond=codeZone.second.choices;
                                            nbCharsB = choicesPosSecond.length;
                                        
                                            int finalTextLengthB=zSecond.value.length();
                                        }
                                       
                                       // A value of "-1" in either zone fails the check without
                                       // sending a request.
                                       if(zFirst.value.compareTo("-1")==0)
                                       {
                                           result.result &= false;
                                           result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                           break;
                                       }
                                       if(isTheresSecond && zSecond.getValue().compareTo("-1")==0)
                                       {
                                           result.result &= false;
                                           result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                           break;
                                       } 
                                           
                                           StringBuffer currInputText=new StringBuffer();
                                           StringBuffer currInputTextSecond=new StringBuffer();
                                           
                                           // Builds the text to send from the selected characters.
                                           // For example, value "XY12345" with positions 1,3,4
                                           // gives "X12".
                                           appendZoneChars(codeZone.first, zFirst, nbCharsA, currInputText);
                                           
                                           if(isTheresSecond)
                                           {
                                               appendZoneChars(codeZone.second, zSecond, nbCharsB, currInputTextSecond);
                                           }
                                           
                                   
                                           // When there is a second option, its characters and
                                           // text go into the request too. The request also
                                           // carries the product zone that owns the tuple.
                                           OnlineCompareRequest compareRequest = null;
                                           if(isTheresSecond)
                                           {
                                               compareRequest =  new OnlineCompareRequest(currInputText.toString(),
                                                       codeZone.getFirst().getText(),
                                                       currInputTextSecond.toString(),
                                                       codeZone.getSecond().getText(),
                                                       product.getZoneMap().get(codeTupleZoneID));
                                               
                                           }
                                           else
                                           {
                                               compareRequest =  new OnlineCompareRequest(currInputText.toString(),
                                                       codeZone.getFirst().getText(),
                                                       product.getZoneMap().get(codeTupleZoneID));
                                           }
                                           
                                           // A cached answer is reused, including a cached null,
                                           // because containsKey is true for a null value. A null
                                           // returned by checkSerialNumberOnline is therefore not
                                           // requested again during the same selection.
                                           Boolean onlineResult=null;
                                           if(mapOfOnlineRequestResult.containsKey(compareRequest.cacheKey()))
                                           {
                                               onlineResult=mapOfOnlineRequestResult.get(compareRequest.cacheKey());
                                           }
                                           else
                                           {
                                               onlineResult=onlineRequest.checkSerialNumberOnline(compareRequest);
                                           
                                           }
                                           mapOfOnlineRequestResult.put(compareRequest.cacheKey(), onlineResult);

                                           
                                           // No answer counts as a failure and marks the zone
                                           // unconnected. Any answer, true or false, marks the
                                           // zone connected.
                                           if(onlineResult ==null )
                                           {
                                               result.result &= false;
                                               
                                               result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                               
            
                                           }
                                           else if(codeZone.getLabel().compareTo("")!=0)
                                           {
                                               result.connectedByZone.put(codeTuple.getZoneDefinitionID(), true);
                                               if(codeZone.getLabel().compareTo("OR")==0)
                                               {
                                                   result.result|=onlineResult.booleanValue();    
                                               }
                                               else if(codeZone.getLabel().compareTo("AND")==0)
                                               {
                                                   result.result&=onlineResult.booleanValue();
                                               }
                                               else 
                                               {
                                                   result.result &= onlineResult.booleanValue();
                                               } 
                                           }
                                           else
                                           {
                                               result.connectedByZone.put(codeTuple.getZoneDefinitionID(), true);
                                               result.result &= onlineResult.booleanValue();
                                           }
                                   
                                   break;
                               }
                           case VEOMARK:
                           {
                                   // VEOMARK uses only the first option, even when the rule gave a
                                   // second.
                                   Zone zFirst = findZone(codeZone.first.key, product);
                                   
                                   if (zFirst == null)
                                   {
                                       result.result &= false;
                                       result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                       break;
                                   }

                                        String [] choicesPosFirst=codeZone.first.choices;
                                        int nbCharsA = choicesPosFirst.length;
                                        
                                        int finalTextLengthA=zFirst.value.length();
                                       
                                       if(zFirst.value.compareTo("-1")==0)
                                       {
                                           result.result &= false;
                                           result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                           break;
                                       }
                                           
                                           StringBuffer currInputText=new StringBuffer();
                                           
                                           appendZoneChars(codeZone.first, zFirst, nbCharsA, currInputText);
                   
                                           // The VEOMARK check sends only the first zone's
                                           // characters and the first option's text.
                                           VeoMarkRequest veoMarkRequest =  new VeoMarkRequest(currInputText.toString(),
                                                       codeZone.first.text,
                                                       product.zones.get(codeTupleZoneID));
                                           
                                           Boolean onlineResult=null;
                                           // Uses the same cache map as the serial-number answers,
                                           // keyed by the VeoMark request's own cache key, and
                                           // null answers are reused in the same way.
                                           if(mapOfOnlineRequestResult.containsKey(veoMarkRequest.cacheKey()))
                                           {
                                               onlineResult=mapOfOnlineRequestResult.get(veoMarkRequest.cacheKey());
                                           }
                                           else
                                           {
                                               onlineResult=onlineRequest.checkVeoMarkOnline(veoMarkRequest);
                                           
                                           }
                                           mapOfOnlineRequestResult.put(veoMarkRequest.cacheKey(), onlineResult);

                                           
                                           if(onlineResult ==null )
                                           {
                                               result.result &= false;
                                               
                                               result.connectedByZone.put(codeTuple.getZoneDefinitionID(), false);
                                               
            
                                           }
                                           else if(codeZone.label.compareTo("")!=0)
                                           {
                                               result.connectedByZone.put(codeTuple.getZoneDefinitionID(), true);
                                               if(codeZone.label.compareTo("OR")==0)
                                               {
                                                   result.result|=onlineResult.booleanValue();    
                                               }
                                               else if(codeZone.label.compareTo("AND")==0)
                                               {
                                                   result.result&=onlineResult.booleanValue();
                                               }
                                               else 
                                               {
                                                   result.result &= onlineResult.booleanValue();
                                               } 
                                           }
                                           else
                                           {
                                               result.connectedByZone.put(codeTuple.getZoneDefinitionID(), true);
                                               result.result &= onlineResult.booleanValue();
                                           }

                                   break;
                               }
                           // Owning-zone types other than SERIAL_NUMBER and VEOMARK leave both the
                           // result and connectedByZone untouched.
                           default:
                               break;
                        }
                        }
                        else if (codeZone.code.compareTo("SIGMAQC") == 0)
                        {
                            // SIGMAQC always fails the condition.
                            result.result &= false;
                        }
                        else if (codeZone.code.compareTo("SIGMA") == 0)
                        {
                            Zone currentZone = findZone(codeZone.first.key, product);

                            
                            // The owning zone is reset with setNoResult before any check, so the
                            // reset happens even when the named zone is missing and the break
                            // below ends the group.
                            CpsReporter.setNoResult(product.zones.get(codeTuple.getZoneDefinitionID()));
                            
                            if (currentZone == null)
                            {
                                result.result &= false;
                                break;
                            }
                            else
                            {
                                // Without fine sigma data the condition fails and no indicator is
                                // computed.
                                if(currentZone.result.fineSigma==null || currentZone.result.fineSigma.length==0)
                                {
                                    result.result &= false;
                                }
                                else
                                {
                                    
                                    CpsReporter reporter = new CpsReporter();
                                    CpsReporter.CpsIndicator indicator =reporter.computeIndicator(currentZone.result);
                                    
                                    boolean isSuccess=false;
                                    
                                    // A final fine sigma of zero or less fails without reading any
                                    // parameters.
                                    if(indicator.finalFineSigma>0)
                                    {
                                        
                                        // The thresholds default to 0. They stay 0 if the
                                        // parameters are parsable but parseV1JsonParameters
                                        // returns null, and then any positive blur fails the test
                                        // below.
                                        float jSeparationSchift=0;
                                        float jBlureThreshold=0;
                                        float jBlureVThreshold=0;
                                        
                                        boolean isJsonParsable=false;
                                        
                                        // The zone's JSON parameters must be readable as version
                                        // "1.0"; otherwise the condition fails.
                                        isJsonParsable=CDSGenericJsonParametersReader.isJsonParsable("1.0", currentZone.jsonParameters);
                                        
                                        VersionItemDTOv1 cdsVersionItem=null;
                                          
                                        if(isJsonParsable)
                                        {
                                            cdsVersionItem=CDSGenericJsonParametersReader.parseV1JsonParameters(currentZone.jsonParameters);
                                            if(cdsVersionItem!=null)
                                            {

                                                jSeparationSchift=cdsVersionItem.getCDS_Separation_Shift();
                                                jBlureThreshold=cdsVersionItem.getQUALITY_Blur_Threshold();
                                                jBlureVThreshold=cdsVersionItem.getQUALITY_Blur_V_Threshold();
                                            }

                                            
                                        }
                                        // Passes only when blur and vertical blur do not exceed
                                        // their thresholds, the indicator reports isFineSigmaQC,
                                        // and the final fine sigma minus the separation shift is
                                        // at most the first choice. For example, fine sigma 12.5,
                                        // shift 2.0 and choice "11" give 10.5 <= 11, a pass.
                                        if(isJsonParsable && 
                                        		
                                                !(indicator.blurIndexInMicron> jBlureThreshold) &&
                                                !(indicator.getVerticalBlurIndexInMicron()>jBlureVThreshold) &&
                                                indicator.isFineSigmaQC() &&
                                                (indicator.getFinalFineSigma() - jSeparationSchift)<= Float.parseFloat(codeZone.getFirst().getChoices()[0]) 
                                                )
                                        {

                                            
                                            // The fine sigma report is written to the owning zone
                                            // only on success.
                                            CpsReporter.reportFineSigma(product.getZoneMap().get(codeTuple.getZoneDefinitionID()), currentZone.result, jSeparationSchift, jBlureThreshold, jBlureVThreshold);
                                            
                                            isSuccess=true;
                                            
                                        }
                                    }
                                    // SIGMA always combines with AND; the condition's label is not
                                    // read.
                                    result.result = isSuccess & result.result;

                               }
                            }
                        }
                        else if (codeZone.code.compareTo("SIGMA2") == 0)
                        {
                            Zone currentZone = findZone(codeZone.first.key, product);

                            // The zone that owns the tuple is reset to value "-1" with matching
                            // report texts before any check, so these stay in place whenever the
                            // check ends before applySigma runs.
                            Zone recessedZone=product.zones.get(codeTuple.getZoneDefinitionID());
                            
                            String zValue="-1"; String zReportText="Zone "+recessedZone.zoneId+";\n-1;\n\n\n\n"; String zReportSummary="Zone="+recessedZone.zoneId+";-1;";
                            
                            recessedZone.value = zValue;
                            // Writes through the zone's own result object, so the product's zone
                            // data itself changes.
                            ZoneResult recessedResult = recessedZone.result;
                            recessedResult.value = zValue;
                            recessedResult.message = zReportText;
                            recessedResult.details = zReportSummary;
                            
                            if (currentZone == null)
                            {
                                result.result &= false;
                                break;
                            }
                            else
                            {
                                if(currentZone.result.sigmaList==null || currentZone.result.sigmaList.isEmpty())
                                {
                                    result.result &= false;
                                }
                                else
                                {
                                    float finalSigma =SigmaCalculator.computeSigma(currentZone.result);
                                    boolean success=false;

                                    // applySigma runs for any positive sigma, before the threshold
                                    // test and whatever its outcome. For example, sigma 3.2 with
                                    // choice "4" passes, while 4.5 still applies the sigma but
                                    // fails.
                                    if(finalSigma>0) {
                                        success=true;
                                        SigmaCalculator.applySigma(recessedZone, currentZone.result);
                                        success &= finalSigma <= Float.parseFloat(codeZone.first.choices[0]);
                                    }


                                    // SIGMA2 also ignores the label and combines with AND.
                                    result.result = success & result.result;

                                }
                            }
                        }
                        else if (codeZone.code.compareTo("COMPARE") == 0)
                        {
                        	
                           int codeTupleZoneID=codeTuple.getZoneDefinitionID();
                           Zone currZoneFromProduct=product.zones.get(codeTupleZoneID);
                           ZoneType typeToCheck=currZoneFromProduct.type;
                           
                            Zone currentZone1 = findZone(codeZone.first.key, product);
                            Zone currentZone2 = findZone(codeZone.second.key, product);
                            
                            if (currentZone1 == null || currentZone2 == null)
                            {
                                result.result &= false;
                                break;
                            }
                            
                                // Both options must list the same number of positions. The i-th
                                // position of the first is compared with the i-th position of the
                                // second.
                                String [] choicesFirstPos=codeZone.first.choices;
                                int nbCharsA = choicesFirstPos.length;
                                
                                
                                String [] choicesSecondPos=codeZone.second.choices;
                                int nbCharsB= choicesSecondPos.length;
                                
                                int finalTextLengthA=currentZone1.value.length();
                                int finalTextLengthB=currentZone2.value.length();
                                
                                // A first value of "-1" fails the condition, while a second value
                                // of "-1" leaves the result unchanged.
                                if(currentZone1.value.compareTo("-1")==0)
                                {
                                    result.result &= false;
                                }
                                else if(currentZone2.value.compareTo("-1")==0)
                                {
                                    result.result &= true;
                                }
                                else if (nbCharsA == nbCharsB)
                                { 

                                    
                                    boolean isWholeSequenceOk = true;
                                    
                                    // Positions are 1-based. For example, first value "AB12" with
                                    // positions 1,2 and second value "XAB" with positions 2,3
                                    // compare A with A and B with B, so the sequence holds.
                                    for(int i=0;i<nbCharsA;i++)
                                    {
                                        
                                        String sValuePos =codeZone.getFirst().getChoices()[i];
                                        int valuePos =  new Integer(sValuePos);
                                        String sValuePosB =codeZone.getSecond().getChoices()[i];
                                        int valuePosB =  new Integer(sValuePosB);
                                        
                                        // A first-zone position past the end stops the loop and
                                        // keeps the outcome of the pairs already checked. A
                                        // second-zone position past the end counts as a mismatch.
                                        if(valuePos>currentZone1.getValue().length())
                                            break;
                                        
                                        if(valuePosB>currentZone2.getValue().length() || currentZone1.getValue().charAt(valuePos-1)!=currentZone2.getValue().charAt(valuePosB-1)  )
                                        { 
                                            isWholeSequenceOk &= false;
                                        } 
                                    }
                                    
                                    // As with ONLINE, OR can restore a false result, and every
                                    // other label combines with AND.
                                    if(codeZone.getLabel().compareTo("")!=0)
                                    {
                                        if(codeZone.getLabel().compareTo("OR")==0)
                                        {
                                            result.result|=isWholeSequenceOk;    
                                        }
                                        else if(codeZone.getLabel().compareTo("AND")==0)
                                        {
                                            result.result&=isWholeSequenceOk;
                                        }
                                        else 
                                        {
                                            result.result &= isWholeSequenceOk;
                                        } 
                                    }
                                    else
                                    {
                                        result.result &= isWholeSequenceOk;
                                    }

                                    
                                }
                                else
                                {
                                    // Position lists of different lengths fail the condition.
                                    result.result &= false;
                                }

                        }

                    }

            }

        }

       
        return result;
    }

    /**
     * Returns the first product zone whose name exactly equals key, in the iteration order of
     * product.zones, or null when none does. Rule keys therefore refer to zone names, not zone
     * ids.
     */
    public static Zone findZone(String key, Product product)
    {
        for (Zone z : product.zones.values())
        {
            if (z.name.compareTo(key) == 0)
            {
                return z;
            }
        }
        return null;
    }
    
	// Positions are read from the given option's choices.
	public static void appendZoneChars(ZoneGroup.Option option, Zone currentZone, int nbCharsA,
			StringBuffer constCodeInput) 
	{

        // nbCharsA is the number of positions to read, and every caller here passes
        // option.choices.length.
        for(int i=0;i<nbCharsA;i++)
        {
            
            String sValuePos =option.choices[i];
            // A non-numeric position throws NumberFormatException to the caller.
            int valuePos =  new Integer(sValuePos);
            
            // The first position beyond the value ends the loop, so later positions are dropped
            // even if they are in range. For example, positions 2,9,3 on "ABCD" give only "B".
            if(valuePos>currentZone.value.length())
                break;
            
            // Positions are 1-based, hence the minus one. A position of 0 or less makes charAt
            // throw.
            constCodeInput.append(currentZone.value.charAt(valuePos-1));
        }
		
	}

}
