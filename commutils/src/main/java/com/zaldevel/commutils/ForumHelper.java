/*
 * Launches app screens through implicit intents named by custom action strings, passing
 * identifiers as string extras. Every launcher adds FLAG_ACTIVITY_NEW_TASK so that a non-activity
 * context, such as the application, can start it. Each one catches any exception, for instance
 * when no activity handles the action, and logs the message through CommFunClass instead of
 * throwing. The IsLogin methods act as gates: an empty user id opens the login screen with the
 * intended action as an extra and returns false, so callers open the matching screen only on true.
 */
package com.zaldevel.commutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ForumHelper {
	/**
	 * Returns true when the package manager knows the package; getPackageInfo throws
	 * NameNotFoundException for an unknown name, which maps to false.
	 */
	public static boolean   isAppInstalled(Context context, String packagename){
	   boolean installed =false;
	      PackageManager pm = context.getPackageManager();
	      try {
	          pm.getPackageInfo(packagename,PackageManager.GET_ACTIVITIES);
	          installed =true;
	      } catch(PackageManager.NameNotFoundException e)
	      {
	        installed = false;
	      }
	      return  installed;
     }
	
	
	/**
	 * This launcher logs through addSyslog, while every other launcher here uses LogE.
	 */
	public static void  OpenForum(Context context) {
		try {
            Intent intent = new Intent();
            intent.setAction("Forum_MainForum");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
		} catch (Exception ex) {
            CommFunClass.addSyslog("openforum:"+ex.getMessage());
		}
	}
	
	/**
	 * Uses the same action as OpenForum and adds a ForumID extra; a null id is sent as a null
	 * extra rather than failing.
	 */
	public static void  OpenSubForum(Context context,String ForumID) {
		try {
            Intent intent = new Intent();
            intent.setAction("Forum_MainForum");
            intent.putExtra("ForumID", ForumID);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
           CommFunClass.LogE(ex.getMessage());
        }
	}
	
	/**
	 * An empty UserSysID counts as logged out. A null id throws NullPointerException from equals,
	 * outside the try, so callers must pass a non-null value.
	 */
	public static boolean  IsLoginForum(Context context,String UserSysID){
        if (UserSysID.equals("")) {
            try {
                Intent intent = new Intent();
                intent.setAction("Zaldevel_ShowLogin");
                // The OpenActivity extra names the forum action, the same action that OpenForum
                // starts, as the destination handed to the login screen.
                intent.putExtra("OpenActivity", "Forum_MainForum");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                CommFunClass.LogE(ex.getMessage());
            }
            return  false;
        }else
            return  true;
    }



    public static void OpenFriend(Context context){
        try {
        	Intent intent = new Intent();
            intent.setAction("Forum_MyFriend");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
        }
    }

    /**
     * Same gate as IsLoginForum, with the friends-list action as the OpenActivity value.
     */
    public static boolean IsLoginFriend(Context context,String UserSysID){
        if (UserSysID.equals("")) {
            try {
               Intent intent = new Intent();
                intent.setAction("Zaldevel_ShowLogin");
               intent.putExtra("OpenActivity", "Forum_MyFriend");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(intent);
            } catch (Exception ex) {
                CommFunClass.LogE(ex.getMessage());
            }
             return  false;
        }else
             return  true;
    }
    
    /**
     * FriendID is forwarded unchanged as a string extra.
     */
    public static void OpenShowFriend(Context context,String FriendID){
         try {
        	    Intent intent = new Intent();
               intent.setAction("Forum_ShowFriend");
               intent.putExtra("FriendID", FriendID);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(intent);
         } catch (Exception ex) {
              CommFunClass.LogE(ex.getMessage());
         }
    }
    
    public static void OpenEWM(Context context){
        try {
            Intent intent = new Intent();
            intent.setAction("Forum_EWM");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
             CommFunClass.LogE(ex.getMessage());
        }
   }
    
    /**
     * Gate for OpenMyShop: an empty id starts the login screen with the shop action as its target
     * and returns false; any other id returns true.
     */
    public static boolean IsLoginMyShop(Context context,String UserSysID) {
    	if (UserSysID.equals("")) {
            try {
                Intent intent = new Intent();
                intent.setAction("Zaldevel_ShowLogin");
                intent.putExtra("OpenActivity", "Forum_MyShop");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(intent);
            } catch (Exception ex) {
                CommFunClass.LogE(ex.getMessage());
            }
             return  false;
        }else
            return  true;
    }
    
    public static void OpenMyShop(Context context) {
    	try {
         	 
             Intent intent = new Intent();
             intent.setAction("Forum_MyShop");
             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             context.startActivity(intent);
         } catch (Exception ex) {
              CommFunClass.LogE(ex.getMessage());
         }
    }

    /**
     * Both invite values are forwarded under InviteID and InviteType, and neither is checked here.
     */
    public static void OpenReceiveInvite(Context context,String inviteID,String inviteType) {
    	
    	 try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_ReceiveInvite");
            intent.putExtra("InviteID", inviteID);
            intent.putExtra("InviteType", inviteType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
             CommFunClass.LogE(ex.getMessage());
        }
    }
    
    public static void OpenMyFavorite(Context context) {
   	 try {
        Intent intent = new Intent();
        intent.setAction("Forum_MyFavorite");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    } catch (Exception ex) {
         CommFunClass.LogE(ex.getMessage());
    }
   }
    
    public static void OpenMyBrowse(Context context) {
      	 try {
           Intent intent = new Intent();
           intent.setAction("Forum_MyBrowse");
           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           context.startActivity(intent);
       } catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
       }
    }
    
    public static void OpenMyMessage(Context context) {
      	 try {
           Intent intent = new Intent();
           intent.setAction("Forum_MyMessage");
           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           context.startActivity(intent);
       } catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
       }
    }
    
    public static void OpenMyChat(Context context) {
     	 try {
          Intent intent = new Intent();
          intent.setAction("Forum_MyChat");
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
      } catch (Exception ex) {
           CommFunClass.LogE(ex.getMessage());
      }
   }
    
    /**
     * Gate for OpenMyChat, following the same empty-id rule as the other IsLogin methods.
     */
    public static boolean IsLoginMyChat(Context context,String UserSysID) {
    	if (UserSysID.equals("")) {
            try {
                Intent intent = new Intent();
                intent.setAction("Zaldevel_ShowLogin");
                intent.putExtra("OpenActivity", "Forum_MyChat");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                CommFunClass.LogE(ex.getMessage());
            }
             return  false;
        }else
            return  true;
    }
    
    /**
     * SysID is forwarded under the SysID key to the note-list action.
     */
    public static void OpenShowNote(Context context,String SysID){
    	try {
            Intent intent = new Intent();
            intent.setAction("Forum_Shownotelist");
            intent.putExtra("SysID", SysID);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    /**
     * Takes no identifier, so the edit screen receives only the action.
     */
    public static void OpenEtpInfo(Context context){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_EditEtpinfo");
            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    public static void OpenPrlInfo(Context context){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_EditPrlinfo");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    /**
     * The id goes under the mSysId key, the same key that OpenPrlSearch uses.
     */
    public static void OpenEtpSearch(Context context,String msysID){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_EtpSearch");
            intent.putExtra("mSysId", msysID);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    public static void OpenPrlSearch(Context context,String msysID){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_PslSearch");
            intent.putExtra("mSysId", msysID);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    /**
     * Expects at least five '#'-separated fields: id, type, name, numeric total, and a fifth field
     * that is put into both etpID and pslID. For "P1#2#Shoe#12.5#E9" the extras are proID P1,
     * mType 2, name Shoe, total 12.5 as a Float, etpID E9 and pslID E9. Fewer fields throw
     * ArrayIndexOutOfBoundsException and a non-numeric total throws NumberFormatException; both
     * are caught and logged, and nothing opens.
     */
    public static void OpenProSearch(Context context,String proInfo){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_ProSearch");
			// String.split drops trailing empty strings, so "P1#2#Shoe#12.5#" yields four elements
			// and fails at index 4.
			String[] slValue = proInfo.split("#");
         	intent.putExtra("proID", slValue[0]);
       	    intent.putExtra("mType", slValue[1]);
      	    intent.putExtra("name",slValue[2]);
       	    Float total=  Float.parseFloat(slValue[3]);
      	    intent.putExtra("total",total);
       	    intent.putExtra("etpID", slValue[4]);
       	    intent.putExtra("pslID", slValue[4]);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    /**
     * The key here is MSysID, spelled differently from the mSysId key used by the search
     * launchers.
     */
    public static void OpenDynamic(Context context,String msysID){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_MyDynamic");
            intent.putExtra("MSysID", msysID);            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
    
    /**
     * Expects at least four '#'-separated fields. "M7#ShopA#1#30" gives MSysID M7, MName ShopA,
     * MMemberType 1 and MJfValue 30, all kept as strings. Fewer fields throw, the exception is
     * logged, and no screen opens.
     */
    public static void OpenProductMore(Context context,String productInfo){
    	try {
            Intent intent = new Intent();
            intent.setAction("Zaldevel_ProductMore");
          	String[] slValue = productInfo.split("#");
          	intent.putExtra("MSysID", slValue[0]);
          	intent.putExtra("MName",slValue[1]);
          	intent.putExtra("MMemberType",slValue[2]);
          	intent.putExtra("MJfValue",slValue[3]);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
    	} catch (Exception ex) {
            CommFunClass.LogE(ex.getMessage());
    	}
    }
}
