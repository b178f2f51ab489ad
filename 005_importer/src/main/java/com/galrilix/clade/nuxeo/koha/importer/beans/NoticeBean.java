/*
 * Collects one bibliographic record in three parts: data fields whose repeated keys are joined
 * with "@", indicator values, and item property sets grouped by their "vb" value, with "DEFAULT"
 * used when it is missing. getNoticeProperties then turns the record into one Properties per
 * group. Each copy holds the data fields, the portal list, the group name, and the indicators and
 * items as strings. encodeValue and decodeValue swap the characters { } [ ] , = with numeric
 * entities and back. These are the characters that Properties.toString and List.toString use as
 * separators.
 */
package com.galrilix.clade.nuxeo.koha.importer.beans;

import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.common.Strings;

public class NoticeBean {

    public static final String PORTAILS = "portails";

    public static final String OPEN_ACCOLADE = "&#123;";
    public static final String CLOSE_ACCOLADE = "&#125;";
    public static final String OPEN_BRACKET = "&#91;";
    public static final String CLOSE_BRACKET = "&#93;";
    public static final String COMMA = "&#44;";
    public static final String EQUAL = "&#61;";

    Properties dataProps;

    Properties indProps;

    List<String> portailsList;

    /**
     * Item property sets keyed by group name; each list keeps the order in which addExplProperty
     * received them.
     */
    Map<String,List<Properties>> explArray;

    public NoticeBean(){
        dataProps = new Properties();
        indProps = new Properties();
        explArray = Maps.newHashMap();
        portailsList = Lists.newArrayList();
    }

    public NoticeBean(List<String> portails){
        dataProps = new Properties();
        indProps = new Properties();
        explArray = Maps.newHashMap();
        // Keeps the caller's list itself, so later changes to it appear in the "portails" values
        // produced afterwards.
        portailsList = portails;
    }

    public void addDataProperty(String key, String value){
        // A repeated key builds up one string: adding "a" and then "b" under the same key stores
        // "a@b".
        if(dataProps.containsKey(key)){
            String current = dataProps.getProperty(key);
            dataProps.put(key, current + "@" + value);
        }else {
            dataProps.put(key, value);
        }

    }

    public void addIndProperty(String key, String value){
        indProps.put(key, value);
    }

    public void addExplProperty(Properties explProps){
        String bibName = explProps.getProperty("vb");
        if(Strings.isNullOrEmpty(bibName)){
            bibName = "DEFAULT";
        }
        List<Properties> explList = explArray.get(bibName);

        if(explList != null){
            explList.add(explProps);
        }else{
            List<Properties> newExplList = Lists.newArrayList();
            newExplList.add(explProps);
            explArray.put(bibName,newExplList);
        }

    }

    public List<Properties> getNoticeProperties(){
        List<Properties> props = Lists.newArrayList();
        Properties newProps;

        if(!explArray.isEmpty()){
            Iterator<String> bibKey = explArray.keySet().iterator();
            while(bibKey.hasNext()){
                String bibName = bibKey.next();
                // The copy is shallow, so adding the per-group keys below never changes dataProps.
                newProps = (Properties)dataProps.clone();

                // Items without a "vb" value take the constructor's portal list, while named
                // groups ask the mapping for that group's portals.
                if(bibName.equals("DEFAULT")){
                    newProps.put(PORTAILS,portailsList.toString());
                }
                else{
                    newProps.put(PORTAILS, KohaMappingSingleton.getInstance().getPortailByBibName(bibName).toString());
                }
                newProps.put("bibName", bibName);

                newProps.put("mxml:ind", indProps.toString());
                // Only this group's items are stored, as the List.toString form of their
                // Properties.
                newProps.put("mxml:expl", explArray.get(bibName).toString());
                props.add(newProps);
            }
        }else{
            // With no items there is one result, and it carries no "bibName" or "mxml:expl" key.
            newProps = (Properties)dataProps.clone();
            newProps.put(PORTAILS,portailsList.toString());
            newProps.put("mxml:ind", indProps.toString());
            props.add(newProps);
        }

        return props;
    }


    /**
     * The entities contain none of the replaced characters, so later replacements never re-encode
     * earlier ones: "a=b" gives "a&#61;b".
     */
    public static String encodeValue(String value){
        return value.replace("{",OPEN_ACCOLADE).replace("}",CLOSE_ACCOLADE).replace("[",OPEN_BRACKET).replace("]",CLOSE_BRACKET).replace(",",COMMA).replace("=",EQUAL);
    }

    public static String decodeValue(String value){
        // Reverses encodeValue entity by entity, so decodeValue(encodeValue(s)) gives s back for
        // text that holds none of the entities.
        return value.replace(OPEN_ACCOLADE,"{").replace(CLOSE_ACCOLADE,"}").replace(OPEN_BRACKET,"[").replace(CLOSE_BRACKET,"]").replace(COMMA,",").replace(EQUAL,"=");
    }


    @Override public String toString() {
        // Only dataProps and explArray appear; the indicators and portal list are left out.
        return MoreObjects.toStringHelper(this.getClass())
                .add("dataProps", dataProps)
                .add("explArray", explArray)
                .toString();
    }
}
