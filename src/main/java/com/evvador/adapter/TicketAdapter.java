/*
 * Feeds a list view with sales notes and turns each row's buttons into action menus. getView
 * reuses a cached TicketViewHolder per row and fills it through the static createHolder. It then
 * binds the row's list, client and print buttons to listSelection, clientSelection and
 * printSelection for that row's note. The action and print handlers reload the note from the
 * database before acting. They write level, comment and information changes both to the row's own
 * note object and to storage, then call notifyDataSetChanged so the row redraws. The items list is
 * filled by callers through getItems; the adapter itself only removes from it when a note is
 * deleted.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvador.R;
import com.evvador.activities.HistoryActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.MovementActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.asynctask.SendMailTask;
import com.evvador.datas.InfoNote;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyCurrency;
import com.evvador.datas.Note;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.logs.UserPermission;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.JustificatifDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.LogDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.manager.ServiceManager;
import com.evvador.manager.TicketManagement;
import com.evvador.manager.UserLogManager;
import com.evvador.printing.A4Printing;
import com.evvador.printing.DevicePrinter;
import com.evvador.service.PrintService;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AppSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TicketAdapter extends BaseAdapter implements OverviewAdapter {

    public static final String TAG = "TicketAdapter";

    private Activity activity;
    /**
     * Backing list handed out live by getItems; row positions index straight into it, and a
     * deleted note is removed from it here.
     */
    private ArrayList<Note> items = new ArrayList<>();
    /**
     * Row layout inflated in getView; TicketViewHolder looks up its view ids in it.
     */
    private int layout;

    /**
     * Action labels with fixed meanings by index: 0 edit, 1 informations, 2 reversal, 3 delete, 4
     * back, 5 send by mail. listSelection copies the applicable ones into its menu and later
     * identifies the choice by comparing label text against these entries, so two labels with
     * equal text could not be told apart.
     */
    private final String[] listItems;
    private final Integer[] listIcons;


    public TicketAdapter(Activity activity) {
        this.activity = activity;
        this.layout = R.layout.adapter_note;

        // data
        this.listItems = new String[] {
                activity.getString(R.string.edit),
                activity.getString(R.string.informations),
                activity.getString(R.string.reversal),
                activity.getString(R.string.delete),
                activity.getString(R.string.back),
                activity.getString(R.string.send_by_mail)};

        // Icon resources parallel to listItems by index; whenever a label is added to a menu, the
        // icon at the same index goes with it, so both arrays must keep the same order and length.
        this.listIcons = new Integer[] {
                R.string.fa_icon_edit,
                R.string.fa_icon_information,
                R.string.fa_icon_trash,
                R.string.fa_icon_trash,
                R.string.fa_icon_back,
                R.string.fa_icon_mail};
    }

    /**
     * Fills a holder from a note without touching adapter state, which is why it can be static and
     * shared with other lists using this row layout. Header, synchronized and reversal views are
     * null-checked because a layout may lack them; the other views are used directly and must
     * exist. Each view whose visibility can change is set explicitly on every call, so a recycled
     * row never keeps the previous note's state.
     */
    public static void createHolder(Context context, TicketViewHolder holder, Note note) {
        // Header
        if(holder.header != null) {
            // Header colour follows the level: ongoing uses the default background, payable the
            // red one, and any other level the green one.
            if (note.getLevel() == Note.ONGOING) {
                holder.header.setBackground(context.getResources().getDrawable(R.drawable.dialog_default_button_bg));
            } else if (note.getLevel() == Note.PAYABLE) {
                holder.header.setBackground(context.getResources().getDrawable(R.drawable.dialog_red_button_bg));
            } else {
                holder.header.setBackground(context.getResources().getDrawable(R.drawable.dialog_green_button_bg));
            }
        }

        // Information
        if(AppSingleton.getInstance().isTablet) {
            // On tablets the table and people texts show only when the note has a non-empty value
            // for them; the table text hides itself, while people hides its whole section.
            InfoNote tableInformation = note.getTableInformation(context);
            if (tableInformation != null && !tableInformation.getValue().isEmpty()) {
                holder.tableInformation.setText(tableInformation.getValue());
                holder.tableInformation.setVisibility(View.VISIBLE);
            } else {
                holder.tableInformation.setVisibility(View.GONE);
            }

            InfoNote peopleInformation = note.getPeopleInformation(context);
            if (peopleInformation != null && !peopleInformation.getValue().isEmpty()) {
                holder.peopleInformation.setText(peopleInformation.getValue());
                holder.peopleInformationSection.setVisibility(View.VISIBLE);
            } else {
                holder.peopleInformationSection.setVisibility(View.GONE);
            }
        } else {
            // phone: no table/people information
            holder.tableInformation.setVisibility(View.GONE);
            holder.peopleInformationSection.setVisibility(View.GONE);
        }


        // synchronized status
        if(holder.synchronizedState != null) {
            // The synchronized marker is text drawn with the icon font from FontManager, so the
            // typeface must be set for the glyph to render; it is visible only at the synchronized
            // level.
            holder.synchronizedState.setVisibility(note.getLevel() == Note.SYNCHRONIZED ? View.VISIBLE : View.GONE);
            holder.synchronizedState.setTypeface(FontManager.getFontAwesome(context));
        }

        // Hour of note
        try {
            // The note date is stored as text in yyyy-MM-dd HH:mm:ss form and only hour and minute
            // are shown, so a stored time of 14:05:30 displays as 14:05. If parsing fails the
            // error is logged and the hour view keeps whatever text it already had.
            final SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final Date d = formater.parse(note.getDate());

            SimpleDateFormat hourFormater = new SimpleDateFormat("HH:mm", Locale.getDefault());
            holder.hour.setText(hourFormater.format(d));
        } catch (ParseException e) {
            Log.e(TAG, "ParseException", e);
        }

        // identification
        holder.id.setText(note.getIdentification());

        // Levels are compared as ordered numbers: above payable the line shows the sale method
        // name, a slash, then getNLog's value; at payable or below only getNLog's value shows.
        if (note.getLevel() > Note.PAYABLE) {
            holder.saleMethod.setText(note.getSaleMethod().getName() + " / " + note.getNLog());
        } else {
            holder.saleMethod.setText(note.getNLog());
        }

        // Reversal state
        if (holder.reversalState != null) {
            // A note counts as reversed if it points to a reversal invoice or is itself a
            // reversal; INVISIBLE rather than GONE keeps the icon's space so the row layout does
            // not shift.
            if (note.getReversalInvoiceId() > 0 || note.isReverse())
                holder.reversalState.setVisibility(View.VISIBLE);
            else
                holder.reversalState.setVisibility(View.INVISIBLE);
        }

        // Reset to hidden first so a recycled row does not keep the previous note's comment; it is
        // shown again only for a non-empty comment.
        holder.comment.setVisibility(View.GONE);
        if(note.getComment() != null && !note.getComment().isEmpty()) {
            holder.comment.setVisibility(View.VISIBLE);
            holder.comment.setText(note.getComment());
        }

        // Detail data
        holder.detail.setText(note.detailResume);

        // Payment  resume
        if (note.paymentResume != null && !note.paymentResume.isEmpty()) {
            // The payment summary line appears only when the note has a non-empty resume.
            holder.payment.setVisibility(View.VISIBLE);
            holder.payment.setText(note.paymentResume);
        } else {
            holder.payment.setVisibility(View.GONE);
        }

        // The print button is hidden only when no printer is configured and the note has no cloud
        // id, since a positive cloud id alone enables the A4 option in printSelection.
        if(PrintService.printers.isEmpty()
                && note.getCloudId() <= 0) {
            holder.printBtn.setVisibility(View.GONE);
        } else {
            holder.printBtn.setVisibility(View.VISIBLE);
        }

        // With a client attached, the detail line shows the client text instead of detailResume
        // set above; the button that opens clientSelection appears only on tablets.
        if(note.getClient() != null) {
            holder.detail.setText(note.getClient().toString());
            if(AppSingleton.getInstance().isTablet) {
                holder.clientBtn.setVisibility(View.VISIBLE);
            } else {
                holder.clientBtn.setVisibility(View.GONE);
            }
        } else {
            holder.clientBtn.setVisibility(View.GONE);
        }

        // Total including tax, rounded by Tools.roundDecimals and followed directly by the
        // currency symbol with no space.
        String amount = Tools.roundDecimals(context, note.totalTTC) + MyCurrency.getSymbol(context);
        holder.amount.setText(amount);
    }

    @Override
    public List<Note> getItems() {
        // Returns the backing list itself, so whatever callers add is what the adapter shows after
        // notifyDataSetChanged.
        return this.items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TicketViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.activity, layout, null);
            holder = new TicketViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TicketViewHolder) convertView.getTag();
        }

        // Captured as final so the listeners below act on this row's note; they are reassigned on
        // every bind because a recycled view still carries listeners for its previous position.
        final Note current = this.items.get(position);

        createHolder(activity, holder, current);

        holder.listBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSelection(current);
            }
        });

        holder.clientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientSelection(current);
            }
        });

        holder.printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printSelection(current);
            }
        });

        return convertView;
    }

    /**
     * Builds one option per non-empty contact field of the client, so getMail, getSecondaryMail,
     * getMobile, getPhone and getAddress must not return null. When no field has a value, no
     * dialog opens.
     */
    private void clientSelection(final Note note) {
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();

        if (!note.getClient().getMail().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_1, note.getClient().getMail(), R.string.fa_icon_mail));
        }

        if (!note.getClient().getSecondaryMail().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_2, note.getClient().getSecondaryMail(), R.string.fa_icon_mail));
        }

        if (!note.getClient().getMobile().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_1, note.getClient().getMobile(), R.string.fa_icon_phone));
        }

        if (!note.getClient().getPhone().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_2, note.getClient().getPhone(), R.string.fa_icon_phone));
        }

        if (!note.getClient().getAddress().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_ITINARY, activity.getString(R.string.itinerary), R.string.fa_icon_map));
        }

        if (options.isEmpty()) {
            // do nothing
        } else {
            new MyListDialog(activity, options) {
                @Override
                public void onListItemClick(int id) {
                    // Both mail options open a share chooser with the chosen address prefilled as
                    // recipient.
                    if (id == MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_1) {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{note.getClient().getMail()});
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)));
                    } else if (id == MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_2) {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{note.getClient().getSecondaryMail()});
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)));
                    } else if (id == MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_1) {
                        // A call is placed only when CALL_PHONE is already granted; otherwise the
                        // click does nothing, as no permission request is made here.
                        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + note.getClient().getMobile()));
                            activity.startActivity(intent);
                        }
                    } else if (id == MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_2) {
                        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + note.getClient().getPhone()));
                            activity.startActivity(intent);
                        }
                    } else if (id == MyListDialog.MyListOption.HISTORY_CLIENT_ITINARY) {
                        // The full address goes into a navigation URI and the intent is pinned to
                        // one maps app package, so startActivity needs that package installed.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + note.getClient().getFullAddress());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        activity.startActivity(mapIntent);
                    }
                }
            }.show();
        }
    }

    /**
     * Shows the per-note action menu. It is built from a fresh database copy so level and reversal
     * state are current, while edits are mirrored onto the list's own note object. The reversal
     * choice casts the hosting activity to HistoryActivity, so it needs to be hosted there.
     */
    private void listSelection(final Note note) {
        // reload the note from database
        final Note current = AppSingleton.getInstance().database.noteHelper.get(note.getId(), true);

        // check if not reverse
        if (current.getReversalInvoiceId() > 0 || current.isReverse()) {
            // Reversed notes and reversal invoices get no menu; the click is ignored.
            return;
        }

        final ArrayList<String> itemsToNote = new ArrayList<>();
        final ArrayList<Integer> iconsToNote = new ArrayList<>();

        // Edit if service not past
        if(ServiceManager.getInstance().getCurrent().getDate().equals(current.serviceDate)){
            itemsToNote.add(listItems[0]);
            iconsToNote.add(listIcons[0]);
        }

        // informations
        itemsToNote.add(listItems[1]);
        iconsToNote.add(listIcons[1]);

        // Reverse/delete
        if(current.getLevel() == Note.ONGOING) {
            itemsToNote.add(listItems[3]);
            iconsToNote.add(listIcons[3]);
        } else if (current.getLevel() >= Note.CLOSED) {
            // TODO add rights check, like delete
            itemsToNote.add(listItems[2]);
            iconsToNote.add(listIcons[2]);
        }

        // Send by mail
        if(current.getLevel() == Note.SYNCHRONIZED) {
            itemsToNote.add(listItems[5]);
            iconsToNote.add(listIcons[5]);
        }


        // Back is always the last entry; choosing it matches no branch below, so the dialog only
        // closes.
        itemsToNote.add(listItems[4]);
        iconsToNote.add(listIcons[4]);

        ArrayAdapterWithIcon adapterWithIcon = new ArrayAdapterWithIcon(activity, itemsToNote, iconsToNote);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setAdapter(adapterWithIcon, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         // which indexes the filtered menu, not listItems, so the choice is mapped back by
         // comparing label text.
         if (itemsToNote.get(which).equals(listItems[0])) {
             HomeActivity.selectItemIndex(activity, current);
         } else if (itemsToNote.get(which).equals(listItems[1])) {
             InfoNoteDialog dInfo = new InfoNoteDialog(activity,
                     current,
                     AppSingleton.getInstance().database.infoNoteHelper.getInBySm(current.getSaleMethod().getId())) {
                 @Override
                 public void onFinish() {
                     // After the dialog edits current, its comment and informations are copied
                     // onto the list's note and saved, so the row redraws with the new values
                     // without a reload.
                     note.setComment(current.getComment());
                     AppSingleton.getInstance().database.noteHelper.updateNoteInformations(current);

                     note.setInfoNotes(current.getInfoNotes());
                     AppSingleton.getInstance().database.noteInformationHelper.insert(note.getId(), current.getInfoNotes());

                     notifyDataSetChanged();
                 }
             };
             dInfo.show();
         } else if (itemsToNote.get(which).equals(listItems[2])) {
             ((HistoryActivity)activity).getHistoryProcedure()._askForReverse(current.getId());
         } else if (itemsToNote.get(which).equals(listItems[3])) {
             // Deletion goes through TicketManagement.destroy; its callback removes the note from
             // items and refreshes, relying on that same note being in the list.
             TicketManagement.destroy(activity, note.getId(), new Callable<Void>() {
                 @Override
                 public Void call() throws Exception {
                     items.remove(note);
                     notifyDataSetChanged();
                     return null;
                 }
             });
         } else if (itemsToNote.get(which).equals(listItems[5])) {
             // The basic licence shows a restriction dialog instead of the mail prompt.
             if (LicenceManager.getCurrentLicence((activity)).equals("basic")) {
                 new LicenceRestrictedDialog(activity, R.string.restricted_send_mail, true).show();
                 return;
             }
             // The prompt is prefilled with the client's mail when one exists; otherwise null is
             // passed.
             String mail = null;
             if (note.getClient() != null && !note.getClient().getMail().isEmpty())
                 mail = note.getClient().getMail();
             new PromptDialog(activity, R.string.mail, mail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0) {

                 @Override
                 public boolean onOkClicked(String input) {
                     // The typed address is sent together with the note's cloud id.
                     new SendMailTask(activity, note.getCloudId(), input).execute(new JSONObject[0]);
                     return true;
                 }
             }.show();
         }
         }
         }).show();
    }

    /**
     * Ongoing notes reopen in TakeNoteActivity with their sale method; any other level opens
     * MovementActivity with EDIT_MODE 1.
     */
    private void edit(Note note){
        if (note.getLevel() == Note.ONGOING) {
            Intent i = new Intent(activity, TakeNoteActivity.class);
            i.putExtra("SALE_METHOD", note.getSaleMethod().getId());
            i.putExtra("NOTE", note.getId());
            activity.startActivity(i);
        } else {
            Intent i = new Intent(activity, MovementActivity.class);
            i.putExtra("NOTE", note.getId());
            i.putExtra("EDIT_MODE", 1);
            activity.startActivity(i);
        }
    }

    /**
     * Editing another user's note needs MANAGE_NOTES; without it a LogDialog asks for an
     * authorized login, and a valid login goes on to edit. When no user is logged in, or the
     * logged user created the note, edit runs directly.
     */
    private void launchEdit(final Note note) {
        // Edit if the user who create log or who is the admin
        // check authorization
        if(UserLogManager.getInstance().getLog() != null && UserLogManager.getInstance().getLog().getId() != note.getIDLog()
                && !UserLogManager.getInstance().getLog().hasPermission(UserPermission.MANAGE_NOTES)) {
            new LogDialog(activity, activity.getString(R.string.error_authorization_log), UserPermission.MANAGE_NOTES) {
                @Override
                public void onValid(UserLog log) {
                    dismiss();
                    edit(note);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            }.show();
        } else {
            edit(note);
        }
    }

    /**
     * Offers print choices for a note. current is reloaded from the database and is what gets
     * printed, while the decisions below read the list's note.
     */
    private void printSelection(final Note note) {
        final Note current = AppSingleton.getInstance().database.noteHelper.get(note.getId(), true);

        // Reversed notes skip the menu and print the ticket directly, and only when a ticket
        // printer exists; otherwise the click does nothing.
        if(note.isReverse() || note.getReversalInvoiceId() > 0) {
            if(!PrintService.printers.isEmpty() && AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                AppSingleton.getInstance().printService.execute(PrintService.TICKET, current, false);
            }
        } else {
            // Options depend on which printer types are configured: preparation needs a prepare
            // printer, while note, ticket, invoice, justificatif and asset all need a ticket
            // printer.
            ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();

            if( AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Prepare)) {
                options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_PREPARE, activity.getString(R.string.preparation_ticket), R.string.fa_icon_print));
            }

            if (AppSingleton.getInstance().printService.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                // Notes at closed level or later print as a ticket, plus an invoice when a client
                // is attached; earlier levels print as a plain note.
                if(note.getLevel() >= Note.CLOSED) {
                    if(note.getClient() != null) {
                        // Invoice
                        options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_INVOICE, activity.getString(R.string.invoice), R.string.fa_icon_print));
                    }
                    // Ticket
                    options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_TICKET, activity.getString(R.string.ticket), R.string.fa_icon_print));
                } else {
                    // Note
                    options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_NOTE, activity.getString(R.string.note), R.string.fa_icon_print));
                }

                // justificatifs
                if (note.getLevel() >= Note.CLOSED) {
                    // The justificatif option also depends on a boolean resource, so it can be
                    // switched off per build configuration.
                    if (activity.getResources().getBoolean(R.bool.enable_justificatif)) {
                        options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_JUSTIFICATIF, activity.getString(R.string.justificatif), R.string.fa_icon_print));
                    }
                }

                //Asset
                if (note.getPayments().hasAsset()) {
                    // The asset option appears when the note's payments include an asset.
                    options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_ASSET, activity.getString(R.string.asset), R.string.fa_icon_print));
                }
            }

            // A4 print
            if(note.getCloudId() > 0) {
                // A4 printing needs only a positive cloud id, because it prints the document
                // fetched from the server for that id.
                options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_PRINT_A4, activity.getString(R.string.print_a4), R.string.fa_icon_print));
            }

            // Unlike clientSelection, this dialog opens even when no option was added.
            new MyListDialog(activity, options) {
                @Override
                public void onListItemClick(int id) {
                    if (id == MyListDialog.MyListOption.HISTORY_PRINT_NOTE
                            || id == MyListDialog.MyListOption.HISTORY_PRINT_TICKET
                            || id == MyListDialog.MyListOption.HISTORY_PRINT_INVOICE) {
                        // The level changes on the list's note, the fresh copy and in the database
                        // before printing, so the row and the stored note agree.
                        if(note.getLevel() == Note.ONGOING) {
                            // printing an ongoing note makes it payable
                            note.setLevel(Note.PAYABLE);
                            current.setLevel(Note.PAYABLE);
                            AppSingleton.getInstance().database.noteHelper.updateLevel(current.getId(), Note.PAYABLE);
                            notifyDataSetChanged();
                        }
                        // Note, ticket and invoice all start the same TICKET job with the reloaded
                        // note.
                        AppSingleton.getInstance().printService.execute(PrintService.TICKET, current, false);
                    } else if (id == MyListDialog.MyListOption.HISTORY_PRINT_PREPARE) {
                        AppSingleton.getInstance().printService.execute(PrintService.PREPARE, current, false);
                    } else if (id == MyListDialog.MyListOption.HISTORY_PRINT_JUSTIFICATIF) {
                        JustificatifDialog d = new JustificatifDialog(activity, current);
                        d.show();
                    } else if (id == MyListDialog.MyListOption.HISTORY_PRINT_ASSET) {
                        AppSingleton.getInstance().printService.execute(PrintService.ASSET, current, false);
                    } else if (id == MyListDialog.MyListOption.HISTORY_PRINT_A4) {
                        // The server address carries the login and cloud id, passes through
                        // MyHttpConnection.redirect, and is printed from a web view titled with
                        // the note's identification.
                        new A4Printing(activity, MyHttpConnection.redirect("http://billing.example/ma/facture.php?user=" + AppSingleton.getInstance().login + "&id=" + note.getCloudId()), note.getIdentification()).doWebViewPrint();
                    }
                }
            }.show();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Note getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }
}
