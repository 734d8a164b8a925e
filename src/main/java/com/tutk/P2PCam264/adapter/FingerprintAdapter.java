/*
 * Turns a device's fingerprint list reply into rows for a list view. The constructor walks the
 * first getResult() entries, trims trailing zero bytes from each name buffer, pads it to an even
 * length for UTF-16, writes the trimmed bytes back into the entry, and keeps only entries whose
 * decoded name is non-empty. getView decodes those stored bytes again to show each name.
 * delFinerprint and addPage edit the kept list and then redraw.
 */
package com.tutk.P2PCam264.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import appteam.XM_AVIOCTRLDEFs;

import com.tutk.Novatek.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FingerprintAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The raw reply is read only in the constructor; every row the adapter serves comes from the
     * filtered list below.
     */
    private XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFpListResp datas;
    private List<XM_AVIOCTRLDEFs.fingerprintInfo> list;

    public FingerprintAdapter(Context context, XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFpListResp datas) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.datas = datas;


        list = new ArrayList<XM_AVIOCTRLDEFs.fingerprintInfo>();
        // getResult() is taken as the entry count, so it must not exceed the length of getInfo(),
        // or the index below throws.
        for (int i = 0; i < datas.getResult(); i++) {
            XM_AVIOCTRLDEFs.fingerprintInfo info=datas.getInfo()[i];
            try
            {
                Log.i("fingerName",new String(info.getName(),"utf-16")+"|");
                // The value -1 marks a name made only of zero bytes, and such an entry is never
                // added.
                int nameLength=-1;
                // trim trailing zero bytes from the name buffer
                for (int j = info.getName().length-1; j >=0 ; j--) {
                    if(info.getName()[j]!=0){
                        nameLength=j+1;
                        break;
                    }
                }
                if(nameLength!=-1){
                   // UTF-16 needs an even number of bytes
                   if(nameLength%2!=0){
                       nameLength=nameLength+1;

                   }
                    // Example: a 32-byte buffer whose last non-zero byte is at index 4 gives
                    // nameLength 5, rounded up to 6, so six bytes are copied and decoded.
                    byte[] nameByte=new byte[nameLength];
                    System.arraycopy(info.getName(),0,nameByte,0,nameLength);
                    Log.i("fingerName",Arrays.toString(nameByte)+"|"+nameLength+"|"+new String(nameByte,"utf-16"));
                    String name=new String(nameByte,"utf-16");
                    // The entry's name is replaced by the trimmed copy, so getView later decodes
                    // it without the trailing zeros.
                    info.setName(nameByte);
                    // An entry whose bytes decode to an empty string is dropped; so is one that
                    // throws, since the catch only logs.
                    if(!TextUtils.isEmpty(name))
                    list.add(info);
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }



    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public XM_AVIOCTRLDEFs.fingerprintInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after delFinerprint removes a row, every later row's id moves down
        // by one.
        return position;
    }
    /**
     * Edits only this adapter's in-memory list and then redraws; position must be within the list
     * or remove throws.
     */
    public void delFinerprint(int position)
    {
        list.remove(position);
        this.notifyDataSetChanged();
    }
    /**
     * Appends the already filtered entries of another adapter, with no check for duplicates.
     */
    public void addPage(FingerprintAdapter page)
    {
        list.addAll(page.list);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are recycled: a row is inflated only when convertView is null, and its child views
        // are cached in a ViewHolder tag so later calls skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_user, null, false);
            viewHolder = new ViewHolder();
            viewHolder.userName = (TextView) convertView.findViewById(R.id.userName);
            viewHolder.userRole = (ImageView) convertView.findViewById(R.id.userRole);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }



        XM_AVIOCTRLDEFs.fingerprintInfo fingerprintInfo = getItem(position);
        try {
            // Decodes the trimmed bytes stored by the constructor; if decoding throws, a recycled
            // row keeps its previous text.
            viewHolder.userName.setText(new String(fingerprintInfo.getName(),"utf-16"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return convertView;
    }

    class ViewHolder {
        TextView userName;
        ImageView userRole;
    }
}
