/*
 * Carries mail traffic between clients and the mail cache. handle(CommandRequest) reads a mode
 * byte and that mode's fields from a client request into a CommandProperties, then passes it to
 * handle(CommandProperties). Server code can also call that second method directly, including for
 * modes 4 to 7, which push sent, removed, received and expired notices to players who are online.
 * Each reply starts with the mode byte, followed by a mail id written as a double, the mail's
 * bytes, the draft's bytes or validation flags. The iRes field is reused as scratch space for
 * every payload.
 */
package net.elvolin.command.core.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import net.elvolin.command.Command;
import net.elvolin.command.Command.Response;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.CommandRequest;
import net.elvolin.command.core.IServerInvokedCommand;
import net.elvolin.state.State;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.NonPlayerCharacter;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.mail.Mail;

public class MailManagementCommand extends Command implements IServerInvokedCommand {
  /**
   * Modes 0 to 3 are actions requested by a client or by the server, and modes 4 to 7 only go out
   * to clients as notices. These numbers are the mode byte on the wire, so they must match the
   * client.
   */
  public static final int MAIL_MANAGEMENT_MODE_SEND=0;
  public static final int MAIL_MANAGEMENT_MODE_REMOVE=1;
  public static final int MAIL_MANAGEMENT_MODE_SAVE_DRAFT=2;
  public static final int MAIL_MANAGEMENT_MODE_MARK_READ=3;
  
  public static final int MAIL_MANAGEMENT_MODE_SENT=4;
  public static final int MAIL_MANAGEMENT_MODE_REMOVED=5;
  public static final int MAIL_MANAGEMENT_MODE_RECEIVED=6;
  public static final int MAIL_MANAGEMENT_MODE_EXPIRED=7;
  
  protected Response iRes;

  @Override
  public String getCommandId() {
    return "CORE.COMMAND.MAIL";
  }

  @Override
  public String getName() {
    return "Mail Management";
  }

  @Override
  public String getDescription() {
    return "Handles mail operations (send, receive, delete, and edit draft).";
  }

  @Override
  public boolean hasClientSide() {
    return true;
  }

  @Override
  public int getCommandLength() {
    return iRes.length();
  }

  @Override
  
  // THE SERVER IS REQUESTING SOMETHING BE DONE
  @SneakyThrows
  public void handle(CommandProperties iProperties) {
    
    switch(iProperties.getInt("mode")) {
      
      // Stores the subject, body and receiver name in the sender's draft, and only for player
      // senders; an unknown receiver is stored as an empty name. The draft is then echoed back so
      // the client holds what the server kept.
      case MAIL_MANAGEMENT_MODE_SAVE_DRAFT: {
        Character sender=iProperties.getCharacter("sender");
        PlayerCharacter receiver=iProperties.getPlayerCharacter("receiver");
        
        if(sender instanceof PlayerCharacter) {
          ((PlayerCharacter) sender).getDraft().setReceiver(receiver==null?"":receiver.getName());
          ((PlayerCharacter) sender).getDraft().setSubject(iProperties.getString("subject"));
          ((PlayerCharacter) sender).getDraft().setBody(iProperties.getString("body"));
          
          if(State.instance().isCharacterActive(((PlayerCharacter) sender))) {
            // SEND DRAFT TO SENDER
            iRes=initializeInternalResponse();

            // The payload is written into the internal response and then copied into a fresh
            // response, and the fresh response's bytes are what the connection sends. Every reply
            // in this class follows that order.
            iRes.out.writeByte(MAIL_MANAGEMENT_MODE_SAVE_DRAFT);
            iRes.out.write(((PlayerCharacter) sender).getDraft().toBytes());
            
            Response res=initializeResponse();
            
            res.out.write(iRes.bytes());
            
            ((PlayerCharacter)iProperties.getCharacter("sender")).getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
          }
        }
        
        break;
      }
      
      case MAIL_MANAGEMENT_MODE_SEND: {
        Character sender=iProperties.getCharacter("sender");
        PlayerCharacter receiver=iProperties.getPlayerCharacter("receiver");
        
        String subject=iProperties.getString("subject");
        String body=iProperties.getString("body");
        
        ItemInstance[] attachments=(ItemInstance[]) (iProperties.get("attachments")==null?new ItemInstance[0]:iProperties.get("attachments"));
        
        // If any field is missing, no mail is created. Only an active player sender gets a reply:
        // the mode byte and three flags for a missing subject, body and receiver. For example, a
        // known receiver with a null body gives 0, false, true, false. A null sender gets no
        // reply.
        if(subject==null || body==null || sender==null || receiver==null) {
          if(iProperties.getCharacter("sender")!=null && iProperties.getCharacter("sender") instanceof PlayerCharacter &&  State.instance().isCharacterActive((PlayerCharacter)iProperties.getCharacter("sender"))) {
            int mode=iProperties.getInt("mode");
            
            iRes=initializeInternalResponse();

            iRes.out.writeByte(mode);
            iRes.out.writeBoolean(subject==null);
            iRes.out.writeBoolean(body==null);
            iRes.out.writeBoolean(receiver==null);
            
            Response res=initializeResponse();
            
            res.out.write(iRes.bytes());
            
            ((PlayerCharacter)iProperties.getCharacter("sender")).getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
          }
        }
        else {
          // Mail addressed to the sender is dropped with no reply; the check compares object
          // identity.
          if(sender!=receiver) {
            Mail mail=State.instance().getWorld().getMailCache().newMail();
            
            // NPC senders are stored with an "NPC:" prefix on their name, while player senders are
            // stored by plain name, which is the string isParticipant compares against.
            if(sender instanceof NonPlayerCharacter) {
              mail.setSender("NPC:"+sender.getName());
            }
            else if(sender instanceof PlayerCharacter) {
              mail.setSender(sender.getName());
            }
            
            mail.setReceiver(iProperties.getPlayerCharacter("receiver").getName());
            mail.setSubject(iProperties.getString("subject"));
            mail.setBody(iProperties.getString("body"));
            
            // Attachments fill the mail's slots from 0 upward, in array order.
            for(int i=0;i<attachments.length;i++) {
              mail.setAttachment(i,attachments[i]);
            }
            
            if(sender instanceof PlayerCharacter) {
              // CLEAR THE DRAFT ATTACHMENTS FOR THE SENDER
              ((PlayerCharacter)sender).getDraft().clearAttachments();
            }
            
            State.instance().getWorld().getMailCache().sendMail(mail);
          }
        }
        break;
      }
      
      case MAIL_MANAGEMENT_MODE_SENT: {
        // Only a player sender is told that the mail went out, and only while that character is
        // active. The notice carries just the mail id.
        if(iProperties.getMessage("message").isSenderAPlayerCharacter()) {
          PlayerCharacter sender=State.instance().findCharacter(iProperties.getMessage("message").getSender());
          
          if(State.instance().isCharacterActive(sender)) {
            // SEND DATA TO SENDER
            iRes=initializeInternalResponse();

            iRes.out.writeByte(MAIL_MANAGEMENT_MODE_SENT);
            iRes.out.writeDouble(iProperties.getMessage("message").getId());
            
            Response res=initializeResponse();
            res.out.write(iRes.bytes());
            
            sender.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
          }
        }
        break;
      }
      
      // Expiry and removal send the receiver the same shape of notice: the mode byte, which tells
      // the two apart, then the mail id.
      case MAIL_MANAGEMENT_MODE_EXPIRED:
      case MAIL_MANAGEMENT_MODE_REMOVED: {
        PlayerCharacter receiver=State.instance().findCharacter(iProperties.getMessage("message").getReceiver());
        
        if(State.instance().isCharacterActive(receiver)) {
          // SEND DATA TO RECEIVER
          iRes=initializeInternalResponse();

          iRes.out.writeByte(iProperties.getInt("mode"));
          iRes.out.writeDouble(iProperties.getMessage("message").getId());
          
          Response res=initializeResponse();
          res.out.write(iRes.bytes());
          
          receiver.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
        }
        break;
      }
      
      case MAIL_MANAGEMENT_MODE_REMOVE: {
        // REMOVE MESSAGE FROM MESSAGE CACHE
        State.instance().getWorld().getMailCache().deleteMail(iProperties.getMessage("message"));
        break;
      }
      
      // The read flag is set whether or not the receiver is online; only the notice depends on the
      // receiver being active.
      case MAIL_MANAGEMENT_MODE_MARK_READ: {
        iProperties.getMessage("message").setRead(true);
        
        if(State.instance().findActiveCharacter(iProperties.getMessage("message").getReceiver())!=null) {
          iRes=initializeInternalResponse();
        
          iRes.out.writeByte(iProperties.getInt("mode"));
          iRes.out.writeDouble(iProperties.getMessage("message").getId());
          
          Response res=initializeResponse();
          res.out.write(iRes.bytes());
          
          State.instance().findActiveCharacter(iProperties.getMessage("message").getReceiver()).getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
        }
        
        break;
      }
      
      // Unlike the other notices, a received mail carries the full mail bytes rather than only its
      // id.
      case MAIL_MANAGEMENT_MODE_RECEIVED: {
        PlayerCharacter receiver=State.instance().findCharacter(iProperties.getMessage("message").getReceiver());
        
        if(State.instance().isCharacterActive(receiver)) {
          // SEND DATA TO RECEIVER
          iRes=initializeInternalResponse();
          
          iRes.out.writeByte(iProperties.getInt("mode"));
          iRes.out.write(iProperties.getMessage("message").toBytes());
          
          Response res=initializeResponse();
          res.out.write(iRes.bytes());
          
          receiver.getAccount().getConnection().sendMessage(res.bytes(),0,res.bytes().length);
        }
        
        break;
      }
    }
  }
  
  @Override
  // THE CLIENT IS INITIATING AN ACTION
  public void handle(CommandRequest iRequest) throws IOException {
    CommandProperties iProperites=new CommandProperties();
    
    // read() returns the next byte as a value from 0 to 255, or -1 at end of stream. A mode that
    // matches no case leaves only "mode" set before dispatch.
    int mode=iRequest.getData().read();
    iProperites.setInt("mode",mode);
    
    switch(mode) {
      case MAIL_MANAGEMENT_MODE_SEND: {
        // PREPARE MESSAGE TO PASS TO FUNCTION TO HANDLE THIS MESSAGE
        List<ItemInstance> attachments=new ArrayList<>();

        // Draft slots 0 to 8 are scanned and empty ones are skipped, so gaps close up. For
        // example, filled slots 2 and 5 become attachments 0 and 1 in the sent mail.
        for(int i=0;i<9;i++) {
          if(iRequest.getOrigin().getAccount().getActiveCharacter().getDraft().getAttachment(i)!=null) {
            attachments.add(iRequest.getOrigin().getAccount().getActiveCharacter().getDraft().getAttachment(i));
          }
        }
        
        iProperites.set("attachments",attachments.toArray(new ItemInstance[attachments.size()]));
        
        iProperites.setCharacter("sender",iRequest.getOrigin().getAccount().getActiveCharacter());
        // Fields are read as receiver name, subject, then body as large UTF, and the client must
        // write them in that order. The receiver is looked up by name, and a null result produces
        // the missing-receiver flag in the server-side handler.
        iProperites.setPlayerCharacter("receiver",State.instance().findCharacter(iRequest.getData().readUTF()));
        iProperites.setString("subject",iRequest.getData().readUTF());
        iProperites.setString("body",iRequest.getData().readLargeUTF());
        
        break;
      }
      
      case MAIL_MANAGEMENT_MODE_MARK_READ:
      case MAIL_MANAGEMENT_MODE_REMOVE: {
        // Mail ids arrive as doubles and are cast to long for the cache lookup, which mirrors the
        // writeDouble calls in the notices.
        Mail mail=State.instance().getWorld().getMailCache().getMail((long)iRequest.getData().readDouble());
        
        // A mail the caller neither sent nor received ends the request with no effect. A mail id
        // that is not found ends the request the same way.
        if(mail==null || !isParticipant(mail,iRequest.getOrigin().getAccount().getActiveCharacter())) {
          return;
        }
        
        iProperites.setMessage("message",mail);
        
        break;
      }
      
      // Saving a draft reads the same fields in the same order as sending, but collects no
      // attachments.
      case MAIL_MANAGEMENT_MODE_SAVE_DRAFT: {
        iProperites.setCharacter("sender",iRequest.getOrigin().getAccount().getActiveCharacter());
        iProperites.setPlayerCharacter("receiver",State.instance().findCharacter(iRequest.getData().readUTF()));
        iProperites.setString("subject",iRequest.getData().readUTF());
        iProperites.setString("body",iRequest.getData().readLargeUTF());
        
        break;
      }
    }
    
    // Every client request ends in the server-side handler, so client-initiated and
    // server-initiated actions share one code path.
    handle(iProperites);
  }
  
  /**
   * A character is a participant when its name exactly equals the mail's receiver or sender
   * string. A null character is never a participant.
   */
  private static boolean isParticipant(Mail iMail,PlayerCharacter iCharacter) {
    return iCharacter!=null && (iCharacter.getName().equals(iMail.getReceiver()) || iCharacter.getName().equals(iMail.getSender()));
  }
}
