/*
 * Holds one key-server exchange as an IQ: an opcode, an error code and message, a user id, and a
 * public key or certificate. getChildElementXML writes a sys_pks element whose children depend on
 * the IQ type and the opcode. Most setters ignore null or empty input, so the empty-string
 * defaults stay in place until a real value arrives.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * This class implements a Vault Client-specified IQ for exchanging public key
 * information with key servers. The IQ carries a 'sys_pks' element and
 * various other values, all in the namespace "jabber:iq:voucher-safe#sys-pks".
 */
public class PKSMessage extends IQ
{

   /**
    * Every string starts as "" so that serializing and the equalsIgnoreCase opcode checks never
    * see null; m_certificate gets its default where it is declared.
    */
   public PKSMessage()
   {
      m_public_key = "";
      m_user_id = "";
      m_errmsg = "";
      m_opcode = "";
   }

   public String getOpcode()
   {
      return m_opcode;
   }

   public int getErrcode()
   {
      return m_errcode;
   }

   public String getErrmsg()
   {
      return m_errmsg;
   }

   public String getUser_id()
   {
      return m_user_id;
   }

   public String getPublic_key()
   {
      return m_public_key;
   }
   
   public String getCertificate()
   {
      return m_certificate;
   }
   
   /**
    * A null or empty opcode keeps the previous value, so a message whose opcode is never set
    * serializes an empty opcode element and hits the invalid-opcode branch.
    */
   public void setOpcode(String opcode)
   {
      if (opcode != null && ! opcode.isEmpty())
      {
         m_opcode = new String(opcode);
      }
   }

   public void setErrcode(int ecode)
   {
      m_errcode = ecode;
   }

   /**
    * Unlike the other string setters, this one accepts an empty string and rejects only null.
    */
   public void setErrmsg(String emsg)
   {
      if (emsg != null)
      {
         m_errmsg = new String(emsg);
      }
   }

   public void setUser_id(String id)
   {
      if (id != null && !id.isEmpty())
      {
         m_user_id = new String(id);
      }
   }

   public void setPublic_key(String key)
   {
      if (key != null && !key.isEmpty())
      {
         m_public_key = new String(key);
      }
   }
   
   public void setCertificate(String cert)
   {
      if (cert != null && !cert.isEmpty())
      {
         m_certificate = new String(cert);
      }
   }

   @Override
   public String getChildElementXML()
   {
      StringBuilder xml = new StringBuilder(10240);
      xml.append("<sys_pks xmlns=\"jabber:iq:voucher-safe#sys-pks\">");
      xml.append("<opcode>" + m_opcode + "</opcode>");

      // The error check comes before the opcode checks, so an ERROR-type message carries only
      // opcode, errcode and errmsg; for example, ERROR with REP_pubkey writes no public_key.
      if (getType() == IQ.Type.ERROR)
      {
         xml.append("<errcode>" + m_errcode + "</errcode>");
         xml.append("<errmsg>" + StringUtils.escapeForXML(m_errmsg) + "</errmsg>");
      }
      else if (m_opcode.equalsIgnoreCase("REQ_get_pubkey"))
      {
         xml.append("<user_id>" + StringUtils.escapeForXML(m_user_id) + "</user_id>");
      }
      else if (m_opcode.equalsIgnoreCase("REQ_get_cert"))
      {
         xml.append("<user_id>" + StringUtils.escapeForXML(m_user_id) + "</user_id>");
      }
      else if (m_opcode.equalsIgnoreCase("REP_pubkey"))
      {
         xml.append("<public_key>" + m_public_key + "</public_key>");
      }
      else if (m_opcode.equalsIgnoreCase("REP_cert"))
      {
         xml.append("<certificate>" + m_certificate + "</certificate>");
      }
      else
      {
         // An unrecognized opcode is only logged, and the element is still closed with just its
         // opcode child.
         Log.error("invalid opcode, " + m_opcode);
      }
      xml.append("</sys_pks>");

      return xml.toString();
   }

   private String m_opcode;
   private int m_errcode;
   private String m_errmsg;
   private String m_user_id;
   private String m_public_key;
   private String m_certificate = "";
}
