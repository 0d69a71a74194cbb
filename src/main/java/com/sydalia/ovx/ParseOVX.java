/*
 * Parses an XML string into a DOM held in static fields and reads text and integer values from it.
 * setXmlData stores new input and clears the cached document, and the first later read parses it,
 * so every caller shares one document until the next setXmlData.
 */
package com.sydalia.ovx;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseOVX {
   public static String xmlData;
   private static Document document;

   static void setXmlData(String data) {
      xmlData = data;
      document = null;
   }

   /**
    * Returns the value of the first child node of the first element anywhere under the root with
    * this tag, so <a><b>x</b></a> with tag "b" gives "x"; a missing tag or an empty element such
    * as <b/> gives null.
    */
   static String getTagValue(String tag) {
      if(document == null) {
         parseDocument();
      }

      Element root = document.getDocumentElement();
      NodeList nodes;
      if((nodes = root.getElementsByTagName(tag)) != null && nodes.getLength() > 0) {
         nodes = nodes.item(0).getChildNodes();
         if(nodes != null && nodes.getLength() > 0) {
            return nodes.item(0).getNodeValue();
         }
      }

      return null;
   }

   /**
    * Same lookup as getTagValue, but searched only under the given element, and it never triggers
    * a parse.
    */
   private static String getChildValue(String tag, Element parent) {
      NodeList nodes;
      if((nodes = parent.getElementsByTagName(tag)) != null && nodes.getLength() > 0) {
         nodes = nodes.item(0).getChildNodes();
         if(nodes != null && nodes.getLength() > 0) {
            return nodes.item(0).getNodeValue();
         }
      }

      return null;
   }

   private static void parseDocument() {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = null;

      // Refuse DOCTYPE declarations so external entities are never resolved
      try {
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
         // the parser does not support this feature
      }

      try {
         builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
         e.printStackTrace();
      }

      // Cleared first so a failed parse leaves no earlier document behind; malformed XML surfaces
      // to the caller as IllegalArgumentException.
      document = null;

      try {
         document = builder.parse(new ByteArrayInputStream(xmlData.getBytes()));
      } catch (SAXException e) {
         throw new IllegalArgumentException(e);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   static int getRootIntAttribute(String attributeName) {
      if(document == null) {
         parseDocument();
      }

      Element root = document.getDocumentElement();
      // getAttribute yields an empty string for an absent attribute, which parseInt rejects with
      // NumberFormatException.
      return Integer.parseInt(root.getAttribute(attributeName));
   }
}
