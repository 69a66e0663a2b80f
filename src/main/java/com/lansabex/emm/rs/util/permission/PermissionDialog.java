/*
 * Shows a dialog that lists the app's requested permissions, grouped as PermissionsGroupsInfo, one
 * label per line. It adds an introduction naming the app and a button wired to the caller's
 * listener. The listing is built from the group map when the dialog is created.
 */
package com.lansabex.emm.rs.util.permission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PermissionDialog extends Dialog
{
    public static final String dialogLogTag = "ERS_" + PermissionDialog.class.getSimpleName();

    public final HashMap<String, PermissionsGroupsInfo> permissionGroups;

    public final Context context;

    public final View.OnClickListener clickListener;

    /**
     * With setCancelable(false) the back key does not close the dialog, so the caller's listener
     * on the next button is the way forward.
     */
    public PermissionDialog(final Context context, final HashMap<String, PermissionsGroupsInfo> permissionGroups, View.OnClickListener onClickListener) {
        super(context);

        this.permissionGroups = permissionGroups;
        this.context = context;
        this.clickListener = onClickListener;

        this.setCancelable(false);
    }

    /**
     * Builds one "- label" line per permission by looking up each label resource; groups come in
     * HashMap order, which is not fixed. The final newline is removed, so labels A and B give "-
     * A\n- B", and an empty map gives "".
     */
    public final String getPermissionData() {
        String permissionDataStr = "";

        Set<String> keys = this.permissionGroups.keySet();

        if (keys != null) {
            for (String key : keys) {
                PermissionsGroupsInfo permissionsGroupsInfo = this.permissionGroups.get(key);

                ArrayList<PermissionsInfo> infolist = permissionsGroupsInfo.getInfos();

                ERSCommon.Logv(dialogLogTag, "PermissionDialog getPermissionData key = " + key + ", infolist.size() = " + infolist.size());

                for (PermissionsInfo info : infolist) {
                    permissionDataStr = permissionDataStr + "- " + this.context.getResources().getString(info.getLabelRes()) + "\n";
                }
            }

            // drop the trailing line break
            if (!permissionDataStr.isEmpty()) {
                permissionDataStr = (String) (permissionDataStr.subSequence(0, permissionDataStr.length() - 1));
            }
        }

        return permissionDataStr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Dims the content behind the dialog to 80 percent; a missing window is only logged.
        WindowManager.LayoutParams layoutParamsSetAlpha = new WindowManager.LayoutParams();
        layoutParamsSetAlpha.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParamsSetAlpha.dimAmount = 0.8f;

        try {
            this.getWindow().setAttributes(layoutParamsSetAlpha);
        } catch (NullPointerException nex) {
            nex.printStackTrace();
        }

        // The title feature must be requested before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.ers_permission_dialog);

        TextView permissionIntro = this.findViewById(R.id.tv_perm_intro);

        // The intro string resource is a format string that receives the app name.
        String permissionIntroStr = String.format(this.context.getResources().getString(R.string.ers_perm_dialog_intro), this.context.getResources().getString(R.string.app_name));
        permissionIntro.setText(permissionIntroStr);

        Button nextStepButton = this.findViewById(R.id.button_next);
        nextStepButton.setOnClickListener(this.clickListener);

        TextView permissionContent = this.findViewById(R.id.tv_perm_content);
        permissionContent.setText(this.getPermissionData());
    }
}
