/*
 * Turns a sys_pks element from a key server into a PKSMessage that starts as type RESULT. The
 * first child must be an opcode, and only REP_pubkey and REP_cert are accepted; anything else
 * throws, so no packet is built. For each accepted opcode, a loop reads events up to the closing
 * sys_pks tag, storing errcode, errmsg and the public_key or certificate, and skips other child
 * elements. An errcode switches the message to type ERROR, which PKSListener checks before it
 * looks at the opcode.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class implements the IQProvider interface to add a parsing service to
 * decode PKSMessages received from a PKS server.
 */

public class PKSMessageProvider implements IQProvider
{
   private static final String M_EndTag = "sys_pks";
   
   public PKSMessageProvider()
   {
      
   }
   
   @Override
   public IQ parseIQ(XmlPullParser parser) throws Exception
   {
      PKSMessage pksMsg = new PKSMessage();
      // The parser must sit on the sys_pks start tag when this method is called, because the
      // extension takes its element name and namespace from that position.
      pksMsg.addExtension(new DefaultPacketExtension(parser.getName(),
                                                     parser.getNamespace()));
      pksMsg.setType(IQ.Type.RESULT);
      String opcode = "";
      
      boolean done;
      // Only the single event after sys_pks is examined, so anything other than the opcode start
      // tag in that spot throws the missing-opcode exception.
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG)
      {
         if (parser.getName().equals("opcode"))
         {
            // The opcode is trimmed so that a padded value such as " REP_cert " still matches the
            // case-insensitive checks below.
            opcode = parser.nextText().trim();
            pksMsg.setOpcode(opcode);
            
            if (opcode.equalsIgnoreCase("REP_pubkey"))
            {
               done = false;
               while (! done)
               {
                  eventType = parser.next();
                  
                  if (eventType == XmlPullParser.START_TAG)
                  {
                     if (parser.getName().equals("errcode"))
                     {
                        // errcode must be an integer, or Integer.parseInt throws and parsing
                        // fails; because RESULT was set first, a later errcode always leaves the
                        // message as ERROR.
                        pksMsg.setErrcode(Integer.parseInt(parser.nextText()));
                        pksMsg.setType(IQ.Type.ERROR);
                     }
                     else if (parser.getName().equals("errmsg"))
                     {
                        pksMsg.setErrmsg(parser.nextText());
                     }
                     else if (parser.getName().equals("public_key"))
                     {
                        pksMsg.setPublic_key(parser.nextText().trim());
                     }
                  }
                  else if (eventType == XmlPullParser.END_TAG)
                  {
                     // Only the closing sys_pks tag ends the loop; closing tags of its children
                     // are passed over.
                     if (parser.getName().equals(M_EndTag))
                     {
                        done = true;
                     }
                  }
               }
               
            }
            else if (opcode.equalsIgnoreCase("REP_cert"))
            {
               done = false;
               while (! done)
               {
                  eventType = parser.next();
                  
                  if (eventType == XmlPullParser.START_TAG)
                  {
                     if (parser.getName().equals("errcode"))
                     {
                        pksMsg.setErrcode(Integer.parseInt(parser.nextText()));
                        pksMsg.setType(IQ.Type.ERROR);
                     }
                     else if (parser.getName().equals("errmsg"))
                     {
                        pksMsg.setErrmsg(parser.nextText());
                     }
                     else if (parser.getName().equals("certificate"))
                     {
                        pksMsg.setCertificate(parser.nextText().trim());
                     }
                  }
                  else if (eventType == XmlPullParser.END_TAG)
                  {
                     if (parser.getName().equals(M_EndTag))
                     {
                        done = true;
                     }
                  }
               }
            }
            else
            {
               throw new Exception("Unsupported sys_pks opcode " + opcode);
            }
         }
         else {
            throw new Exception("missing sys_pks opcode");
         }
      }
      else {
         throw new Exception("missing sys_pks opcode");
      }
      
      return pksMsg;
   }
   
   
}
