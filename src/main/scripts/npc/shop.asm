; The shopkeeper of the town, a map event of town.m at tile (7, 8): potions, equipment,
; strengthening and the depot. The script waits while the potion shop or the depot is open.
func main 1
	push "商人：需要点什么？"
	push "买药水,买装备,强化,仓库"
	callapi main.toSelectSay
	callapi main.getSelect
	mov L0, R
	jne L0, 0, @equip
	push 0
	push 3                          ; goods 3 and 4
	push 2
	push 0                          ; wait until it is closed
	callapi main.toBuyMenu
	jmp @end
equip:
	jne L0, 1, @strengthen
	push 1                          ; chest.db 1, a sword
	push 1
	push 1                          ; equipment
	callapi map.3_toBuy
	jmp @end
strengthen:
	jne L0, 2, @depot
	push 7                          ; the strengthen page of the note screen
	callapi map.3_toStrengThen
	jmp @end
depot:
	push 0
	callapi main.toDepotMenu
end:
	push 1
	callapi map.setControl
	ret
